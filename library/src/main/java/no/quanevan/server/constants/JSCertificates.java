/*
 * Holds eight PEM-encoded root certificates as string constants and turns them into
 * X509Certificate objects on demand. getBankIDRootCertificates parses the whole list each time it
 * is called, with no caching. The other three lookups all start from that freshly parsed array.
 * Two of them match a given certificate's issuer against each root's subject and accept a root
 * only once that certificate's signature verifies with the root's public key; one of these wraps
 * the result in TrustAnchor objects. The last lookup selects roots by common name and key size
 * through X509CertificateWrapper.
 */
package no.quanevan.server.constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import no.quanevan.server.util.FileUtil;
import no.quanevan.server.util.X509CertificateWrapper;

/**
 * All members are static, so callers use the class without creating an instance; the only data is
 * the immutable string constants below.
 */
public class JSCertificates 
{
  //DO NOT ADD OR MODIFY CERTS WITHOUT ADDING OR MODIFYING THE STRING IN
  //BANKID_ROOT_CERTIFICATES (SEE BELOW)
  
  private static final String BANKID_ROOT_CERTIFICATE_DEVLAB =
"-----BEGIN CERTIFICATE-----\n"+
"MIID6TCCAtGgAwIBAgIEPX2ylzANBgkqhkiG9w0BAQUFADB3MQswCQYDVQQGEwJO\n"+
"TzEsMCoGA1UEChMjREVWTEFCIC0gRk5IIG9nIFNwYXJlYmFua2ZvcmVuaW5nZW4x\n"+
"GDAWBgNVBAsTD0RFVkxBQiAtIEJhbmtJRDEgMB4GA1UEAxMXREVWTEFCIC0gQmFu\n"+
"a0lEIFJvb3QgQ0EwHhcNMDIwOTEwMDg1MTM4WhcNMjgwOTAzMDg1MTM4WjB3MQsw\n"+
"CQYDVQQGEwJOTzEsMCoGA1UEChMjREVWTEFCIC0gRk5IIG9nIFNwYXJlYmFua2Zv\n"+
"cmVuaW5nZW4xGDAWBgNVBAsTD0RFVkxBQiAtIEJhbmtJRDEgMB4GA1UEAxMXREVW\n"+
"TEFCIC0gQmFua0lEIFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEK\n"+
"AoIBAQDnjMFY522hHOdoL2/nBZbbfKNTrahQl49/Tub1XTHmzwkvHIUtA3AubH2L\n"+
"gxc/gFfJd/Tfn2n+k2YaGDlRn5tYg6AhBv0FJ7rj0YAaUb1h16zCnb1EAZYsk/8n\n"+
"HWQFtB9Oig4U4t1sC+f3JJeF4/FDiJ0FTrobDKHcY/DesSYpJc/79ER/kBbqkB/0\n"+
"78T8hSuC0oBkxMxHhPW+MtdWcZ91HIpbyUFf+odb9HXcMLRIN1HFhopabdpVevsU\n"+
"LmZCroV+UT40uKugMdUlGu/pCJ9d6dIXX/Gtmb8Fx6l2gThZtY/mEdcsTSorm3e8\n"+
"nBs+r/6iCs/WJ7Fq1QjQZa5nW2M1AgMBAAGjfTB7MBIGA1UdEwEB/wQIMAYBAf8C\n"+
"AQEwFQYDVR0gBA4wDDAKBghghEIBEAEEATAdBgNVHQ4EFgQUlV8HLkClV+4UNrD0\n"+
"4565caR/wWUwHwYDVR0jBBgwFoAUlV8HLkClV+4UNrD04565caR/wWUwDgYDVR0P\n"+
"AQH/BAQDAgEGMA0GCSqGSIb3DQEBBQUAA4IBAQBPPLMugTaMNkcHdFaCeYioNt6n\n"+
"4/t2yMnrTmHtvBf7E6ZX88Pk9h897FgxuYjXXiuwdXrxbJ3S+W2mzllrqKArTbjg\n"+
"KDNFY963Sg/lw4aefPavgoHT8LG+IfftuuSyswKNsx5KpaMEicUweneAXnRqK5g3\n"+
"6MQub/gbKuxfEaNQtAsBBD1jkygKpAkslucmRc5obM92gglW8JwrWHF5T5oNDcp4\n"+
"n5EW8f3yxvUp92cIi+8C0INOGdw1ZqFOq9y7j1Tk1GyfBygQYGOSbtssG4c51Q3h\n"+
"QJCPLGaa83JclWT7kmRd0xm3pFl+cgFxkIipLOZzlqfOvp3zTr4onH3zigpi\n"+
"-----END CERTIFICATE-----\n";

  private static final String BANKID_ROOT_CERTIFICATE_DEVLAB_4096 =
"-----BEGIN CERTIFICATE-----\n"+
"MIIF5jCCA86gAwIBAgIBZDANBgkqhkiG9w0BAQsFADB3MQswCQYDVQQGEwJOTzEs\n"+
"MCoGA1UECgwjREVWTEFCIC0gRk5IIG9nIFNwYXJlYmFua2ZvcmVuaW5nZW4xGDAW\n"+
"BgNVBAsMD0RFVkxBQiAtIEJhbmtJRDEgMB4GA1UEAwwXREVWTEFCIC0gQmFua0lE\n"+
"IFJvb3QgQ0EwHhcNMDkwMjA2MDg0NjQ1WhcNMzUwMjA2MDg0NjQ1WjB3MQswCQYD\n"+
"VQQGEwJOTzEsMCoGA1UECgwjREVWTEFCIC0gRk5IIG9nIFNwYXJlYmFua2ZvcmVu\n"+
"aW5nZW4xGDAWBgNVBAsMD0RFVkxBQiAtIEJhbmtJRDEgMB4GA1UEAwwXREVWTEFC\n"+
"IC0gQmFua0lEIFJvb3QgQ0EwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoIC\n"+
"AQC+ObtRSqIpVyMsd9cIclbLGvG9UvCaBR038apr6tlVlg807Qh95m77XOGojZ/6\n"+
"SGh7K0+KIqdbrrgd/LhgKJq1nIknhRlkyA8UOSiEeJD70wLNoiQbXYFkE/Eh94/h\n"+
"xe4GnTnYu90bv9LgXwGI3sXysH/iqKWQ2tSfSpHsHbbEiVBHhSjs6IM49xXE/6+M\n"+
"nGY15wjxVdBzMq9VIByqxnHtgMHyPRMZV+VeBP9T1NXA2FS9gctmtUyiyIVBKRAd\n"+
"rqKmHDiX8mgRe3HtVIL65RqR+1HHD8X5eCQqIwCNrCeq+RZHw4oOLEBhmmYRIKJ4\n"+
"nSuagh/j4r/iaWe5qS5HGwrh/OFYJHFVueqJA3ma47vdcs3/uDJ0LsxMu72t1B59\n"+
"jko6r+HS7jwOV+Pn+4H6lFgXIMHHNxRztIAvvaC0OSRzkxgOOEWoe+o/31bLnQBx\n"+
"CPMSAZLoC5mi2NNoZg6+/MslVLzco5vVKSS9mhSDbiwy1xULlN6vxG3EgBV/JVqZ\n"+
"wZgplD3+rsXX+QOG1UqmYfeKLwLtvGGsAMc7R1kjqj7nR9/xxD+A405srjpao3Xa\n"+
"2V5v8t+udyxKawTreSx2DeydCxI+5+0A67XYXKQNqWUQG00YlTG2DclpzD0j843j\n"+
"6uFULta1pvlWqJIlIGRnEKkWQC3G1QVzuB0CJabLfUMVpQIDAQABo30wezASBgNV\n"+
"HRMBAf8ECDAGAQH/AgEBMBUGA1UdIAQOMAwwCgYIYIRCARABBAEwDgYDVR0PAQH/\n"+
"BAQDAgEGMB8GA1UdIwQYMBaAFGjYStGHomupmQmbRg5TXroy4GrBMB0GA1UdDgQW\n"+
"BBRo2ErRh6JrqZkJm0YOU166MuBqwTANBgkqhkiG9w0BAQsFAAOCAgEAkuKvOwIq\n"+
"kdU/Ij/0YE8h8GXkQ1Xr60J9/1syM5L3Y4mgkY08+tC5pIXFElfK1OaI2iZLqtY9\n"+
"lwd0lleHN8TZs63b2BsPbJwg01Tc8zBKR8IL5NN4bP/EIPYqM28WKYiP+Lxp3ehW\n"+
"ZVpFNgmzJpwpzKrn4fErM37J9n30OE1PVlJ1cBtniCKB4xbWc4swP3dbTIRdRcIf\n"+
"Dc36I1ZD3eH5bAW00S2rAv/ffRK9/7j6zhfKwCjwGboDblBK7kMBzK+9W50i6LUK\n"+
"oa7DxEasLOOJr3DRy09TkKqf5DjV5AAbX6/8VNzZwI94rIz5E+MHuOyB+1M/7K+0\n"+
"DM8Ksw6IEITdlKY8UWX6jMUwV7cxKivKoGdYBp+AGa8ufAIn14tEvpbOwBxPgAc+\n"+
"9q/ULO2peO6soilXYL/PHi3Vrr2Viou3/1k1SMDnpH1exHq0TzzYCmC87QIMwh6Y\n"+
"fd6polH7DkfYktQZ2gAkC0TzXafkzOoPRlx212mu+jneeurY69ha4qcrnhduuoT4\n"+
"iGloyfvln7lKbt/XTu9G4Z4AbOLzvTZxOdaKELxngmv9kx0AtrSpr97RINUodnUB\n"+
"288yHlXxA0tnVCBEj6p/WDFo2kJdf/WsEoAx8kkz9ONNRn/SjVhS3X1iZQL1NS3Y\n"+
"ZoQfsVrWPHRVSNuJzRjypxS0uTjFbgM6stA=\n"+
"-----END CERTIFICATE-----\n";
    
  private static final String BANKID_ROOT_CERTIFICATE_TESTLAB =
"-----BEGIN CERTIFICATE-----\n"+
"MIID7zCCAtegAwIBAgIEPbkJCTANBgkqhkiG9w0BAQUFADB6MQswCQYDVQQGEwJO\n"+
"TzEtMCsGA1UEChMkVEVTVExBQiAtIEZOSCBvZyBTcGFyZWJhbmtmb3JlbmluZ2Vu\n"+
"MRkwFwYDVQQLExBURVNUTEFCIC0gQmFua0lEMSEwHwYDVQQDExhURVNUTEFCIC0g\n"+
"QmFua0lEIFJvb3QgQ0EwHhcNMDIxMDI1MDkwNDEyWhcNMjgxMDE4MDgwNDEyWjB6\n"+
"MQswCQYDVQQGEwJOTzEtMCsGA1UEChMkVEVTVExBQiAtIEZOSCBvZyBTcGFyZWJh\n"+
"bmtmb3JlbmluZ2VuMRkwFwYDVQQLExBURVNUTEFCIC0gQmFua0lEMSEwHwYDVQQD\n"+
"ExhURVNUTEFCIC0gQmFua0lEIFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IB\n"+
"DwAwggEKAoIBAQDLui5Rt7qaKuhYV0IqUJQVOqXhQQnwF55zv5VJ2+AyV/FZ/JIK\n"+
"lp86wA/InljMuGWvi69DtYsI+KzNiuRnLp3pJlKvIKWanZyzwMsaD+ek/Y5eaU8v\n"+
"SgvJP9257jAzEwoKZSohyLE2dSdvXAoi5AUfpMQwqRJOoasPtOuZbGP8p9sxnxgV\n"+
"vDkfi3zAd9rQgzgh8uhF4T/kNbAVtEYUFeERJj2QidsXNc+dQoJOvncPMt8trt/C\n"+
"yaUT2sSE2CmkZWX37qy9FD8YEgUahj54/K5e41CYA9m3cdog2vGxE+X/66+K00QX\n"+
"onTKCP/yZORaHk9KTZexhTEhf+hVxOd+jE1tAgMBAAGjfTB7MBIGA1UdEwEB/wQI\n"+
"MAYBAf8CAQEwFQYDVR0gBA4wDDAKBghghEIBEAEEATAdBgNVHQ4EFgQUjb/thejL\n"+
"jEbdF2Pw1JKCHw40SzAwHwYDVR0jBBgwFoAUjb/thejLjEbdF2Pw1JKCHw40SzAw\n"+
"DgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3DQEBBQUAA4IBAQA8IF637dHbfkyie/Dh\n"+
"HjKnQFWtDLPDHt9aHI/AHeaPqGESPsNNnFMkn3avmshdarbAg1G9STtbIkmdaa2n\n"+
"l8571zIW1Jv/oxWxvaMgcatMcEXi3F4WJs2mzdjSxAVeOn6defP10+eatf4SebC5\n"+
"oe+hfsTQlkfNjxpAqOcdFM60kPtA/xfdudpuxS+tJcp15q/vfBRAXTGRG14rweFu\n"+
"dqcoAaULlZv7I7QJXLRWIeWEsDrXUjUJrA0vGFuEuGPr07kBLi9V5NMTRRUlfb8Q\n"+
"jKJak2rwD+x9tRDQ4zKIzUAbEisFq+4Xbp+vu5bD82KHUMHF0CXNn+ADqU6WSdBt\n"+
"Vdfr\n"+
"-----END CERTIFICATE-----\n";

  private static final String BANKID_ROOT_CERTIFICATE_TESTLAB_4096 = 
"-----BEGIN CERTIFICATE-----\n"+
"MIIF7DCCA9SgAwIBAgIBZDANBgkqhkiG9w0BAQsFADB6MQswCQYDVQQGEwJOTzEt\n"+
"MCsGA1UECgwkVEVTVExBQiAtIEZOSCBvZyBTcGFyZWJhbmtmb3JlbmluZ2VuMRkw\n"+
"FwYDVQQLDBBURVNUTEFCIC0gQmFua0lEMSEwHwYDVQQDDBhURVNUTEFCIC0gQmFu\n"+
"a0lEIFJvb3QgQ0EwHhcNMDgxMTI2MTMxOTE3WhcNMzQxMTI2MTMxOTE3WjB6MQsw\n"+
"CQYDVQQGEwJOTzEtMCsGA1UECgwkVEVTVExBQiAtIEZOSCBvZyBTcGFyZWJhbmtm\n"+
"b3JlbmluZ2VuMRkwFwYDVQQLDBBURVNUTEFCIC0gQmFua0lEMSEwHwYDVQQDDBhU\n"+
"RVNUTEFCIC0gQmFua0lEIFJvb3QgQ0EwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAw\n"+
"ggIKAoICAQDgSU3Qgz2qzi0Hbdo9a6qccUWB3P/2BCuvSXYa+XkFwO5iMJNQHYEZ\n"+
"ifoEx/vJFWybcS5O2B8yuoIn+OUjbP95P3YYRaaKBiU6h661Lu6dY4vNQP9VxmDh\n"+
"BTatZ6gYk+jn/diP0UAwfvq4DsOmF8MD86IeKYC6UTWVrP4ntrdFfDbIqkqVaw+L\n"+
"71YF51uLFq6AIXy3/dSiuLXPql64e1DjyPReKevIqRaFMogVWI+OPmZBnYI9P3yz\n"+
"JXZYOv27/pH3uHvZQ+EaHzAoJi8orL1hun/Hm0D9gHKPscink0iWuhZb+kf/CFNh\n"+
"OArToj9SL06V04bBgJj8PQkod6fkLtRh+5KHHWVzw6mhnghTU7Ch29InG8KTUYqE\n"+
"Euk7mpoL29CkMOpitsVrpVKLJq3rdX5cAiGJQp5zRnT8fq3qKn9gSTsYsL2xJLpy\n"+
"OQBLvHHrcRq983tAMQeOHO+tUwii5ML+rEMnDcHQf6KtHr3tQNcTgBzmMx2l8X4N\n"+
"0KLb6zz4i3Fhf16X38H3gOQK+FeGo1+FtnOOgdIevVNBVArcJh4IU+rIUCNWzeSc\n"+
"XBySFOdSp0DV+YzmRoh6YuSTRSqeZHzNzRI/OWiQMt7QTNzXL0+E/edP8/BHdivV\n"+
"5DVEb+PyFKGs03GLp8LHmiYcdsD+e/kcjYt0I/Xt19lm27yIGSZCzQIDAQABo30w\n"+
"ezASBgNVHRMBAf8ECDAGAQH/AgEBMBUGA1UdIAQOMAwwCgYIYIRCARABBAEwDgYD\n"+
"VR0PAQH/BAQDAgEGMB8GA1UdIwQYMBaAFOw6iTk/VdjCwMpSP2QG9UfpHJPSMB0G\n"+
"A1UdDgQWBBTsOok5P1XYwsDKUj9kBvVH6RyT0jANBgkqhkiG9w0BAQsFAAOCAgEA\n"+
"GTmNAZr9JE8mrZ2hOtmSbs0Heuq/G6UyonNIOvjHjyd/OGiKj81K8NU4jtJfM0f9\n"+
"n6iXuWDn/SziEOsUfE0ntGkZ7ukCoOdt6YHIdBDV5uw7t5HnfREZ1QoJfqK0o/Y/\n"+
"MA5aOvost+eTJwdIATrKtql3ESlMGOBYWiGpFRbRS6l89XY7LsiEA0CDyns/ljRK\n"+
"/h4Wtcldz+HmyLMdfDKSFNr/nlqSYapcUl236f5Q5PMK4lJ9nCbn/eV+Bo/WntGx\n"+
"qD0MiNxRcbuCvVbP/CnnOnPhofoiEUNQhj3kDG7pujk8/l6i1VbbepfQ3zNXGu/+\n"+
"g3rCf3yLPOneFZrElJcdbkBiur7Dnr3otynHJhbnUWYcx8+5TAEkDCDuPvtXl2jg\n"+
"W0zAqtmZHuytiGTOFl+Mt2KT6Y7/UQeIBRwwWJcspqTLf2+N0QBmeLim6kqq4hRc\n"+
"x/QeSTaOSbPL4t1IdocJTgJP24asYccUxgfum6qZpoIMXSVKEyxIrgNl66nF++JI\n"+
"0aXhjWOI/U0oVObapZ8GE4VhdNeUYmd8B+pJ/KY0Xt0stYocyR0667S2WmePH3c1\n"+
"KJgLSo7OaKumXRm0rZEf8/TZmkTY+tAA6XSEwhdKk+my+iO16HHJivPyc72+u9OA\n"+
"jtUHkl3u5s8IviyjhZKxUUttTPGf/Rue4X1bfkha90E=\n"+
"-----END CERTIFICATE-----";
    
    
  private static final String BANKID_ROOT_CERTIFICATE_PREPROD =
"-----BEGIN CERTIFICATE-----\n"+
"MIID3TCCAsWgAwIBAgIEPPdaRzANBgkqhkiG9w0BAQUFADBxMQswCQYDVQQGEwJO\n"+
"TzEqMCgGA1UEChMhVEVTVCAtIEZOSCBvZyBTcGFyZWJhbmtmb3JlbmluZ2VuMRYw\n"+
"FAYDVQQLEw1URVNUIC0gQmFua0lEMR4wHAYDVQQDExVURVNUIC0gQmFua0lEIFJv\n"+
"b3QgQ0EwHhcNMDIwNTMxMTExMTA4WhcNMjgwNTI0MTExMTA4WjBxMQswCQYDVQQG\n"+
"EwJOTzEqMCgGA1UEChMhVEVTVCAtIEZOSCBvZyBTcGFyZWJhbmtmb3JlbmluZ2Vu\n"+
"MRYwFAYDVQQLEw1URVNUIC0gQmFua0lEMR4wHAYDVQQDExVURVNUIC0gQmFua0lE\n"+
"IFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDVxGNPJ27G\n"+
"f3vhqeB/WQ9dhTcI7Of6JGJVg5DwoYnyB5STP6lIq6cMUAW+o6wsJ50VNoV5C22z\n"+
"2kFq8sHOrjYXB/Ns3UEpD9+X+YURdbI54pAhEjr4vLir5DPGQWQ9lAHxoHaiCu0k\n"+
"gicMHX0oz/EaNiXvbhb4VRYneHwcmgGDqXBpFnBwTHzvpLnBdj8czbPMrGgPcefd\n"+
"ndcucUjgkS6hyPzvgsjzfuhvlUm2IuGmHZDrV7zRlJuGAgz0170J8AaUgavRxvoU\n"+
"+UWIHa0EuiTLc0KWw7pXRY8hUnZLu1jvizW9bsNbOqW5LXA8ouGto7XLkcNHWFKR\n"+
"Ij/yZGUZnb5ZAgMBAAGjfTB7MBIGA1UdEwEB/wQIMAYBAf8CAQEwFQYDVR0gBA4w\n"+
"DDAKBghghEIBEAEEATAdBgNVHQ4EFgQU9+gOlMvCHHK1ZbthtJaQLUhRm5EwHwYD\n"+
"VR0jBBgwFoAU9+gOlMvCHHK1ZbthtJaQLUhRm5EwDgYDVR0PAQH/BAQDAgEGMA0G\n"+
"CSqGSIb3DQEBBQUAA4IBAQA2lWYz3cv2nP0hDGNUXsOwEOQqbJeSLPyCg3BdnvRi\n"+
"56aAIbif6lR/CosJHn94jIqPiAZpocR0n6CLZUUykbv3+Np+C18MKFsDl3pfMLox\n"+
"SkXPdRaERwxwDm5uBteqbeeyxZBVzRgOnV+uhTOYAVllSHqrTym0Pq9YGqgRzjae\n"+
"k06Bo4Ywti7XuZBD70XhdID8n3C2JEFTWiKkfDWFH59/EIw2VL0ex6z7b/SZHtKk\n"+
"aq1i30PakqvRQkc0y5JL+bPtRQJ9QpuufgtQ9Bsyi3tKVIysu9K5ksr/05Wh4EaB\n"+
"3vUzzpiyrwt9GScHVnG1J3j/HiUy7l5cMN+UP88LtK4F\n"+
"-----END CERTIFICATE-----\n";


  private static final String BANKID_ROOT_CERTIFICATE_PREPROD_4096 = 
"-----BEGIN CERTIFICATE-----\n"+
"MIIF2jCCA8KgAwIBAgIBZDANBgkqhkiG9w0BAQsFADBxMQswCQYDVQQGEwJOTzEq\n"+
"MCgGA1UECgwhVEVTVCAtIEZOSCBvZyBTcGFyZWJhbmtmb3JlbmluZ2VuMRYwFAYD\n"+
"VQQLDA1URVNUIC0gQmFua0lEMR4wHAYDVQQDDBVURVNUIC0gQmFua0lEIFJvb3Qg\n"+
"Q0EwHhcNMDkwMzA2MDkyNDMyWhcNMzUwMzA2MDkyNDMyWjBxMQswCQYDVQQGEwJO\n"+
"TzEqMCgGA1UECgwhVEVTVCAtIEZOSCBvZyBTcGFyZWJhbmtmb3JlbmluZ2VuMRYw\n"+
"FAYDVQQLDA1URVNUIC0gQmFua0lEMR4wHAYDVQQDDBVURVNUIC0gQmFua0lEIFJv\n"+
"b3QgQ0EwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQDCUuJ/b5kyoxlm\n"+
"El5auQFvHgwWHq4fqmIde2pslLvHfUFHCptXK/DS0zCVfjZfmIipX7x2dmy1zgbe\n"+
"Agp23lWK6LjUuIXC7zAduY9KRCBot8qfUGgPvTh79KC20lMxNEcejiwZQcjgZVxa\n"+
"2qLnDD0O9tiNqs6+jTOHViSNu0JsIAmDmJuLBaGK/JrvxzlFLQA+Y4hKFiH8X3al\n"+
"f/Rtt23fEVg6VqDJII9+djYfAs4kb8T5ClaDYG7cq0ikCEV8lxGyVs5bM4gUSPtN\n"+
"fawMX7GXt6mcyEG+JETP599N+G+3mvfV3zRnpuewvYkJXiGpqnhW0qKoipymEXZa\n"+
"STtyLu7FA//wQBMYPJL0uOcBEacmMAqzABEmRz7fQDsiegiHbgQrtMci7XQEwJqJ\n"+
"B9HqbWD56p6fnfNpFnp93jFJaF+WP8yhKGoi43ESLuZzmjx7+N2f41YIypneW5wR\n"+
"qE7zA4W+r94IensmsOXs1t970AJPs0EtYNCBpJGepyW30HieGt744/3+CFy4ZIEB\n"+
"UeBJDcRP+rI5r02SpCAsFjs159oWJsHmpGJJL42/VlMvVlOTIzvJHsO0wvSVn79n\n"+
"6bbDvUNZKQ2wZTI2Rdzb1/5QL9ETvOGaMjTqg+PGPZDCflXfhat2wlxEysBmBcNU\n"+
"Lo0cjUoayf3SUlt1G1vRHo4XdwqzUQIDAQABo30wezASBgNVHRMBAf8ECDAGAQH/\n"+
"AgEBMBUGA1UdIAQOMAwwCgYIYIRCARABBAEwDgYDVR0PAQH/BAQDAgEGMB8GA1Ud\n"+
"IwQYMBaAFNNGVyt30mLva8wzxxxcfjOVKqIeMB0GA1UdDgQWBBTTRlcrd9Ji72vM\n"+
"M8ccXH4zlSqiHjANBgkqhkiG9w0BAQsFAAOCAgEAeaNiZw3Hsb8sGWGh+q2vFQ4J\n"+
"rTu+ITmKMNgwb51DgbUAblypmJguTrcoGxQtuyr/GEiGxLhygXJhKqxufTpKJN2q\n"+
"OPdTklquw/adwRSfV7qpEY9C1w0vXl9NaKEbhRhivW3Wcd8VRWO6hjWA9oiReQnO\n"+
"DuL5n964VCbsRbn/4NwwsQKYIjGvP5aOdX+9yL6SNAbUOL6UCo81xs0zFEr0RwZ0\n"+
"Z1syNVMVNuAzQ0va2SR+H3dCpbgvRyIYLvyooM+f8cPM+rtgFGwAV2paYbXXUAV1\n"+
"QCa7oDXkvFYGc4L2BH97+TVx80/RHgrkWoh4neFKg+1qQhDrlfSGcrkNMvmCQr4Z\n"+
"G1qATYNEEpQKyL1YhZaF1V6lHOu/VvmUU+hi0PZ0BOqm0m9j40h97PDfkOWJOsBp\n"+
"j81++wIh5UWVPjOgzKW1K2r0uyL0YVQOa0eHSM+bgh8JgFOxiz52c1Qg2KXB0fMT\n"+
"/BuMf8KgFA+xZloFn2lZzAJZe1DuvdocpC0dnzsJvxUzba1jnihsoPfJWgVy3YCh\n"+
"ElH1147yPdu++SF5wrhMqBRZFcEw3iK39db5ZsFnttVmJUPXSekG+FarEbW18/4j\n"+
"Aq6SfMgz6vjL3NKuij+7FrdMR83fo21NaEbf4DS8zRNny6Miad9ZkpepOvglrLDk\n"+
"aMOySxzSiW4ogm4PkwE=\n"+
"-----END CERTIFICATE-----\n";

    
  private static final String BANKID_ROOT_CERTIFICATE_PROD =
"-----BEGIN CERTIFICATE-----\n"+
"MIIDszCCApugAwIBAgIEPPtPMjANBgkqhkiG9w0BAQUFADBcMQswCQYDVQQGEwJO\n"+
"TzEjMCEGA1UEChMaRk5IIG9nIFNwYXJlYmFua2ZvcmVuaW5nZW4xDzANBgNVBAsT\n"+
"BkJhbmtJRDEXMBUGA1UEAxMOQmFua0lEIFJvb3QgQ0EwHhcNMDIwNjAzMTExMzU1\n"+
"WhcNMjgwNTI3MTExMzU1WjBcMQswCQYDVQQGEwJOTzEjMCEGA1UEChMaRk5IIG9n\n"+
"IFNwYXJlYmFua2ZvcmVuaW5nZW4xDzANBgNVBAsTBkJhbmtJRDEXMBUGA1UEAxMO\n"+
"QmFua0lEIFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDL\n"+
"xQpQGPCL28OPuPpLXkWuwk4AdrzGOuc2nHy1zkw43JNJp8xI7R7HTErbbvIPVJ8w\n"+
"WM9OV3v6nyJaNtEiLzOinj+oIwvNhx77wlU+99o/kcUyRmgRcEAR33LYVVG31nfN\n"+
"T3BZk8LaaClgEj+lBsfesGi+zdg+V0z9BtMgUM3u2Fow9Ed7RDmknbFhJAcJe9+2\n"+
"v1V1uIZYzVoYTG4f7biYjGHabK0KFR0jqTB6FUOZ3043bmpUIJQt3WhilaYUSeml\n"+
"BU8LorQgjmQb3N4udEPeo/LeTk7AUM77vJkcKHU+Sqc9+36eI2+HRz1eG7Khfiq5\n"+
"xrb1qyc100HOyc4KGKZ3AgMBAAGjfTB7MBIGA1UdEwEB/wQIMAYBAf8CAQEwFQYD\n"+
"VR0gBA4wDDAKBghghEIBEAEEATAdBgNVHQ4EFgQUaSQqxYzfDPewQDHgiboair3v\n"+
"ffswHwYDVR0jBBgwFoAUaSQqxYzfDPewQDHgiboair3vffswDgYDVR0PAQH/BAQD\n"+
"AgEGMA0GCSqGSIb3DQEBBQUAA4IBAQCigozPJX/BTayFp0SfFF3u0YoSTpUT9p+u\n"+
"l33iCbeldK3ba8BMtSgRLpdVhHaXIyoTyOwR43YuOyO7MHmBU+pEq7dRaEgj6Wn9\n"+
"YGjLLpFuVqU5tHcllYgJITLAMiDF5x9C2h2OXSebKTdWaw4H7O6SM7W0JyCNBmFQ\n"+
"29UbFr3P6ERYlj0p+Mh/WODgE+uSxwZxZ6+eMizRkrJGQgzhQAW+IB4jJ198SdDH\n"+
"r+npVmdSrL1v572KLKZaQjo1KiRmbltOMvXOw8uiq3ytULTNNaoSw+KIhh3gaWQU\n"+
"09yqg7tzqYRQ0Tm3ceQ5Es8f2FS/BdY07b3T3WQIExVuZtj93M0d\n"+
"-----END CERTIFICATE-----\n";
  
  private static final String BANKID_ROOT_CERTIFICATE_PROD_4096 = 
"-----BEGIN CERTIFICATE-----\n"+
"MIIFsDCCA5igAwIBAgIBZDANBgkqhkiG9w0BAQsFADBcMQswCQYDVQQGEwJOTzEj\n"+
"MCEGA1UECgwaRk5IIG9nIFNwYXJlYmFua2ZvcmVuaW5nZW4xDzANBgNVBAsMBkJh\n"+
"bmtJRDEXMBUGA1UEAwwOQmFua0lEIFJvb3QgQ0EwHhcNMDkwNDI4MTY0NTQ5WhcN\n"+
"MzUwNDI4MTY0NTQ5WjBcMQswCQYDVQQGEwJOTzEjMCEGA1UECgwaRk5IIG9nIFNw\n"+
"YXJlYmFua2ZvcmVuaW5nZW4xDzANBgNVBAsMBkJhbmtJRDEXMBUGA1UEAwwOQmFu\n"+
"a0lEIFJvb3QgQ0EwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQCHrO2o\n"+
"OJgH1XL6AF5BSTUwgZcMLaqsRzhWqWAFXgQZJliauDaGER4COVpEpk11mQBlk6AU\n"+
"EbTyeCJ9yl+Qfhw8zTv00/ZN6420y+e0Id3yX+kROIXj0f7+PQaOAv1d7GEYAPe3\n"+
"UaSk/unwyz2XWnPSHl4PUoxa3nqrJlhhhcVX5hJMxM9b8D3RsVhbY/XGPXe/wM2A\n"+
"bM3DRZjEkY/Bj1uAsphIzy8GroqDnsJ2OfhpiOvPSgR7Rv4ULf8YdzqRvn+j3awi\n"+
"fDVru1oMq5sVT2pO2iG9+vcuAEt6I6rdcGVNRSQc72o+Sj1MtnNI44CFSGVoluyu\n"+
"CvlNorHY4I0UuW+lndGy5t/icMeG2K4Wx5qfTLCIBqNMe3zQwtGuXa2hlRjFCuR/\n"+
"UwOQV9a6NPKV7tnYXAV28FDqCLrfFzsHIdNtvoIUPYNQCUOukMEZlhO7B84vycI3\n"+
"DWBeiz7Ri/+R3fj4iD7/ySPqHqhAyyL4QfBc/OiP/lGWMBUPx7FK52k1PID3yhb7\n"+
"ZZAKLcnKn2Ok755fCMw3/SAlBAJwfuii8nwCOazYpJeIEuWVyZVttZpfDnw5IgoL\n"+
"DOGkopJfRAWaUdtlsuysGAOl/rZn02DnIcsIBwbC/Z+zpRr/c+Wa0h7PF1oTFpJ2\n"+
"uqDNv4zHXmGLcf6RTBJAmxMG/hH2n0cm0CJEvQIDAQABo30wezASBgNVHRMBAf8E\n"+
"CDAGAQH/AgEBMBUGA1UdIAQOMAwwCgYIYIRCARABBAEwDgYDVR0PAQH/BAQDAgEG\n"+
"MB8GA1UdIwQYMBaAFKBudPUx8LAUfeJ/P6bEfG/ZhGlcMB0GA1UdDgQWBBSgbnT1\n"+
"MfCwFH3ifz+mxHxv2YRpXDANBgkqhkiG9w0BAQsFAAOCAgEAZWrD+ZSuHskrIFCV\n"+
"T30RJwl73L38VF5RB++h4fBbujCswtEUM51VEK16/8tjZgp6dKpOp2MqIDGg2W87\n"+
"fBOI/7xR39RE+v92K5i6PRXhmnz97iPQUGqF6POyhDyuSIimrJnjw1WMd7LI1+FT\n"+
"3e/wdHV/WDTM5g0DV07McMGt29Ls4q/BDZtaXVUVI+SnpWtbBMHvCOt0JWjIcm4T\n"+
"6UG1WB9jeTYq5k4ikrwNUIbEwP2mtmPE30qYL/6DNFNMDLVziJhX5gjn+nMHwPBl\n"+
"biYbgMp47X5A79mfPLoQB0dZ82qAM8QqorVn88Y7IINOjR1Qvd0IWIiswEj2aVWf\n"+
"VSRZ20Zu/QTew4+sr1uIRqt2hs0+HIYr8ozNDbYh4Y/bu6BV6XYg1MTtto8lANPc\n"+
"mM9IXaDaDSZ79WPKxm4ltJC6bSYYRqbg8arVSQR4XwSt2bWyKJuiLg6i6wj4Msin\n"+
"l+toLDBezQWH9UcG3fB/rut5YTy10n03+m4l7nT/jDeLIZzRPdjnklUX/741FWK9\n"+
"27cra/wwZdgxRKA6oxHh2SpplgAtkeVZVe9bxKak1UGokOoPSOtaRzAf0UIpDQoh\n"+
"Euqk6ZRC2kMBrucGigaxJwLtbmlJeh9VG6eI/Ekzkhg/wu2+SNmdRF1dGZf1GA+x\n"+
"SEZSLzDXpRxX/9RbZ5VsPM3QF00=\n"+
"-----END CERTIFICATE-----\n";


  /**
   * This order sets the order of the array returned by getBankIDRootCertificates, and so the order
   * in which the matching methods try roots: the first root that both matches the issuer and
   * verifies the signature wins. Each _4096 entry sits just before the entry with the same
   * environment name, which getRootCertificate relies on only in that it needs both to be present.
   */
  private static final String[] BANKID_ROOT_CERTIFICATES =
  { BANKID_ROOT_CERTIFICATE_DEVLAB_4096,
    BANKID_ROOT_CERTIFICATE_DEVLAB,
    BANKID_ROOT_CERTIFICATE_TESTLAB_4096,
    BANKID_ROOT_CERTIFICATE_TESTLAB,
    BANKID_ROOT_CERTIFICATE_PREPROD_4096,
    BANKID_ROOT_CERTIFICATE_PREPROD,
    BANKID_ROOT_CERTIFICATE_PROD_4096,
    BANKID_ROOT_CERTIFICATE_PROD
  };



  /**
   * Parses every entry of BANKID_ROOT_CERTIFICATES into a new array of the same length and order,
   * so index i always corresponds to entry i. A new array and new certificate objects are built on
   * each call, so a caller changing the returned array affects no one else. Any entry that fails
   * to parse aborts the whole call with CertificateException; there is no partial result.
   */
  public static X509Certificate[] getBankIDRootCertificates()
    throws CertificateException
  {
    // Stays null only until one of the two getInstance calls below assigns it; if both fail, the
    // exception leaves the method before cf is used.
    CertificateFactory cf = null;

    try
    {
      // Prefers the provider registered under the name "BC". When that provider is not installed,
      // getInstance throws NoSuchProviderException and the default provider for X.509 is used
      // instead. Other failures, such as the provider lacking X.509 support, are not caught and
      // surface as CertificateException.
      cf = CertificateFactory.getInstance( "X.509", "BC");
    }
    catch(NoSuchProviderException e)
    {
      //And if not good, leave it to system...
      cf = CertificateFactory.getInstance( "X.509");
    }


    // Sized from the constant array, so adding a certificate there needs no change here.
    X509Certificate[] rootCerts = new X509Certificate[BANKID_ROOT_CERTIFICATES.length];


    for(int i=0; i<BANKID_ROOT_CERTIFICATES.length; i++)
    {
      ByteArrayInputStream bais = null;

      try
      {
        // Each PEM string is turned into bytes with the ISO Latin charset constant from
        // JServerConstants and wrapped in a stream, because CertificateFactory parses only from an
        // InputStream.
        bais = new ByteArrayInputStream(BANKID_ROOT_CERTIFICATES[i].getBytes(JServerConstants.CHARSET_ISO_LATIN));
        // generateCertificate accepts PEM text with its BEGIN and END lines and reads one
        // certificate from the stream. The cast holds because the factory was requested for type
        // X.509.
        X509Certificate x509Certificate = ( X509Certificate ) cf.generateCertificate( bais );
        rootCerts[i] = x509Certificate;
      }
      finally
      {
        // Runs whether parsing succeeded or threw, so each stream is handed to
        // FileUtil.closeQuetly before the next iteration or before the exception leaves the
        // method.
        FileUtil.closeQuetly(bais);
      }

    }

    // Every slot is filled at this point, since any parsing failure above throws out of the method
    // first.
    return rootCerts;
  }


  /**
   * Give it a issuer certificate, and we will find the corresponding rot certificate
   * (given that it's listed). The signature of level1CA is checked against the root's
   * public key, but the root itself is not validated, so the caller must still check
   * the rest of the chain.
   * @param level1CA BankID level1 certificate.
   * @return An untrusted BankID root certificate, or null if not found.
   * @throws CertificateException
   * @throws IOException
   */
  public static X509Certificate getBankIDRootCertificate( final X509Certificate level1CA )
  throws CertificateException, IOException
  {
    // The issuer of level1CA. It is compared with each root's subject.
    X500Principal issuerDN = level1CA.getIssuerX500Principal();
    // The full set is parsed again on every call; a CertificateException here propagates to the
    // caller instead of turning into a null return.
    X509Certificate[] rootCertificates = JSCertificates.getBankIDRootCertificates();

    for(int i=0; i<rootCertificates.length; i++)
    {
      // A name match alone is not enough, because the array can hold more than one root with the
      // same subject name (getRootCertificate expects such pairs). The signature check below
      // decides which of them actually signed level1CA.
      if ( issuerDN.equals( rootCertificates[i].getSubjectX500Principal()))
      {
        try
        {
          // verify throws if the signature does not match this root's key or its algorithm cannot
          // be handled. Any such exception sends the loop on to the next candidate instead of
          // failing the lookup.
          level1CA.verify( rootCertificates[i].getPublicKey());
          return rootCertificates[i];
        }
        catch (Exception e)
        {
          continue;
        }
      }
    }

    // Reached when no root both matches the issuer name and verifies the signature, for example
    // when level1CA was issued outside every listed root.
    return null;
  }

  /**
   * Get trust anchors Set. If param is null, ALL Thrust Anchors is returned, else,
   * only trust andhors for params that sign that Principal is returned (0 or 1).
   * @param level1OrRoot Level1 ca or Root certificate
   * @return Set of trust anchors, null safe if level1OrRoot is null.
   * @throws CertificateException
   */
  public static Set<TrustAnchor> getBankIDThrustAnchors(X509Certificate level1OrRoot) throws CertificateException
  {
    // Like the other lookups, this reparses all roots, and parsing failures propagate as
    // CertificateException.
    X509Certificate[] rootCertificates = JSCertificates.getBankIDRootCertificates();
    Set<TrustAnchor> rv = new HashSet<TrustAnchor>();
    for(int i=0; i<rootCertificates.length; i++)
    {
      // Null means no filtering: every root is wrapped and no signature check is done, so the set
      // gets one anchor per entry of BANKID_ROOT_CERTIFICATES.
      if( null == level1OrRoot )
      {
        // The second TrustAnchor argument is the encoded name constraints; null means the anchor
        // carries no name constraints.
        TrustAnchor ta = new TrustAnchor(rootCertificates[i], null);
        rv.add(ta);
      }
      else
      {
        // Matches on the argument's issuer, so a root passed in finds a listed root too: a
        // self-issued certificate has an issuer equal to its own subject and verifies with its own
        // key.
        if( level1OrRoot.getIssuerX500Principal().equals(rootCertificates[i].getSubjectX500Principal()))
        {
          try
          {
            level1OrRoot.verify(rootCertificates[i].getPublicKey());
            TrustAnchor ta = new TrustAnchor(rootCertificates[i], null);
            rv.add(ta);
            // Returns at the first root that verifies, so the filtered result holds at most one
            // anchor.
            return rv;
          }
          catch (Exception e)
          {
            // A failed verification skips this candidate; if none verifies, the loop ends and the
            // empty set is returned rather than null.
            continue;
          }
        }

      }
    }
    // Empty when a non-null certificate matched no root; one anchor per root when the argument was
    // null.
    return rv;
  }

  /**
   * Give it a BankID root certificate CN, and we will find the root certificates with that
   * name (given that they are listed). Index 0 holds the root whose key is not 4096 bits,
   * index 1 the 4096 bit root. Returns null unless both are found.
   * @param bankidRootCn BankID root CN.
   */
  public static X509Certificate[] getRootCertificate(String bankidRootCn)
  {
     // Unlike the other lookups, this method declares no checked exceptions, so a parsing failure
     // is turned into a null return.
     X509Certificate[] rootCertificates = null; 
     try
     {
       rootCertificates = JSCertificates.getBankIDRootCertificates();  
     }catch (Exception e1)
     {
       return null;
     }
     
     // Slot 0 collects the root whose key size is not 4096 bits, and slot 1 the 4096-bit root. A
     // later match with the same key size would overwrite the earlier one.
     X509Certificate[] rootCertsInRunningEnv = new X509Certificate[2];
     for( int i = 0; i < rootCertificates.length; i++)
     {
       try
       {
         // The wrapper supplies the subject common name and public key size used below. If
         // building it or reading those values throws, the catch below moves on to the next root.
         X509CertificateWrapper tmpCert =  new X509CertificateWrapper(rootCertificates[i]);
         
         // This is an exact, case-sensitive comparison. A null bankidRootCn throws here on every
         // root; each exception is caught below, so the method ends up returning null.
         if(!bankidRootCn.equals(tmpCert.getCommonName()))
         {
           continue;
         }
         
         // Example: for a CN shared by a root with a 4096-bit key and one with any other size, the
         // 4096-bit one is listed first and lands in slot 1. The other lands in slot 0, and the
         // check below then returns.
         if(tmpCert.getKeySize() == 4096)
         {
           rootCertsInRunningEnv[1] = rootCertificates[i];
         }else
         {
           rootCertsInRunningEnv[0] = rootCertificates[i];
         }
         
         // Returns as soon as both slots are filled, so any later roots with the same CN are never
         // examined.
         if(rootCertsInRunningEnv[0] != null && rootCertsInRunningEnv[1] != null)
         {
           return rootCertsInRunningEnv;  
         }
         
       }catch (Exception e)
       {
         // An error on a single root is printed and ignored, so the search continues with the
         // remaining roots.
         e.printStackTrace();
       }
     }
     
     // Reached when the CN was not found or only one of the two key sizes was present; a
     // half-filled array is never returned.
     return null;
  }
}
