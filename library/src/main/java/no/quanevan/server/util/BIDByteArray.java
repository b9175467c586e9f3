package no.quanevan.server.util;

/**
 * 
 * Data structure that handles a byte array.
 */
public class BIDByteArray {

    /**
     * This is never null. Every constructor and set turns null or empty input into a zero-length
     * array, so length() and the copy loops never meet null.
     */
    private byte[] data;
    
    
    /**
     * 
     * Constructor
     *
     */
    public BIDByteArray() {
        this.data = new byte[0];
    }
    
    
    /**
     * 
     * Constructor
     *  
     * @param data byte[]
     * 
     */
    public BIDByteArray(byte[] data) {
        
    	if (data != null && data.length > 0) {
            
    		this.data = new byte[ data.length ];
            // The bytes are copied, so later writes to the caller's array do not change this
            // object.
            System.arraycopy(data, 0, this.data, 0, data.length);
        
    	} else {
            this.data = new byte[0];
        }
        
    }

    
	/**
	 * 
	 * Constructor
     * 
     * @param byteArray BIDByteArray
	 *
	 */
    public BIDByteArray(BIDByteArray byteArray) {
        
    	if (byteArray != null && byteArray.length() > 0) {
            
    		this.data = new byte[ byteArray.length() ];
    		System.arraycopy(byteArray.getBytes(), 0, this.data, 0, byteArray.length());
        
    	} else {
            this.data = new byte[0];
        }
        
    }
    
    
    /**
     * 
     * Sets the data
     * 
     * @param data byte[]
     * 
     */
    public void set(byte[] data) {
        
    	if (data != null && data.length > 0) {
            
    		this.data = new byte[ data.length ];
            System.arraycopy(data, 0, this.data, 0, data.length);
        
    	} else {
            this.data = new byte[0];
        }
        
    }
    
    
    /**
     * 
     * Sets the BIDByteArray
     * 
     * @param byteArray BIDByteArray
     * 
     */
    public void set(BIDByteArray byteArray) {
        
    	if (byteArray != null && byteArray.length() > 0) {
            
    		this.data = new byte[ byteArray.length() ];
            System.arraycopy(byteArray.getBytes(), 0, this.data, 0, byteArray.length());
        
    	} else {
            this.data = new byte[0];
        }
        
    }
    
    
    /**
     * 
     * Returns the data.
     * 
     * @return byte[]
     * 
     */
    public byte[] getBytes() {
        // This returns the internal array itself, not a copy. Writing into it changes this
        // object's contents.
        return this.data;
    }
    
    
    /**
     * 
     * Concatenates a byte array.
     * 
     * @param data byte[]
     * 
     */
    public void concat(byte[] data) {
        
    	if (data != null && data.length > 0) {
             
    		// Worked example: 3 held bytes plus 2 new bytes gives a 5-byte array, with the old
    		// bytes at 0-2 and the new ones at 3-4. A null or empty argument leaves the contents
    		// unchanged.
    		byte[] tempData = new byte[ this.data.length + data.length ];
            
    		System.arraycopy(this.data, 0, tempData, 0, this.data.length);
            System.arraycopy(data, 0, tempData, this.data.length, data.length);
            
    		this.data = tempData;
        
    	}
        
    }
    
    
    /**
     * 
     * Concatenates a BIDByteArray to the byte array.
     * 
     * @param byteArray BIDByteArray
     * 
     */
    public void concat(BIDByteArray byteArray) {
        
    	if (byteArray != null && byteArray.length() > 0) {
            
    		byte[] tempData = new byte[ this.data.length + byteArray.length() ];
            
    		System.arraycopy(this.data, 0, tempData, 0, this.data.length);
            // Passing this object as its own argument works. Both copies read the old array before
            // this.data is replaced, so the contents double.
            System.arraycopy(byteArray.getBytes(), 0, tempData, this.data.length, byteArray.length());
            
    		this.data = tempData;
        
    	}
        
    }
    
    
    /**
     * 
     * Returns the length of the byte[]
     * 
     * @return length
     * 
     */
    public int length() {
    	
        return this.data.length;
    
    }
    
    
    /**
     * 
     * Hashes the bytes, so BIDByteArrays that are equal have the same hash code
     * 
     * @return int
     * 
     */
    public int hashCode() {
        return java.util.Arrays.hashCode(this.data);
    }

    /**
     * 
     * Compares two BIDByteArrays
     * 
     * @param toCompObj Object
     * 
     * @return Boolean
     * 
     */
    public boolean equals(Object toCompObj) {
        
    	// A null argument fails instanceof and gives false. Objects built from null and from an
    	// empty array compare equal, because both hold zero bytes.
    	if (!(toCompObj instanceof BIDByteArray)) {
        
    		return false;
        
    	}
        
    	BIDByteArray toCompare = (BIDByteArray) toCompObj;
        
    	byte[] toCompareBytes = toCompare.getBytes();
        
    	if (this.data.length != toCompareBytes.length) {
            
    		return false;
        
    	}
        
    	for (int i = 0; i < this.data.length; i++) {
            
    		if (this.data[i] != toCompareBytes[i]) {
                
    			return false;
            
    		}
        
    	}
        
    	return true;
        
    }
    

}
