/*
 * Checked exception with an optional message, caught around Base64Utility.encode calls in the
 * launch handler.
 */
package no.quanevan.server.exception;

public class B64UException extends Exception {


    private static final long serialVersionUID = 1L;

    public B64UException( String m ){
        super( m ); 
    }

    public B64UException(){}
}
