/*
 * Holds one set of key moduli per deployment environment. The public constructor picks a set by
 * Environment, parses each hex string into a BigInteger and stores it in a map keyed by Recipient.
 * getModulus reads from that map, and getExponent returns one value shared by all keys. An
 * instance's map is filled only while it is being built. newKeystoreWithKey returns a copy with
 * one modulus replaced, and only the environments marked OVERRIDABLE (DEVLAB and TESTLAB) allow
 * it.
 */
package no.quanevan.server.crypto;

import java.math.BigInteger;
import java.util.HashMap;

public final class KeyStore {

    /**
     * Hex text of the modulus that the DEVLAB branch loads for SDM. The fixed segments are joined
     * into one string so that RADIX can parse it in a single call.
     */
    private static final String SDM_KEY = new StringBuilder()
            .append("BC368817C06D51C9DA0C29226D041B9E4432EFC446974E5302841D73353696B6")
            .append("AE20F58D9A41F29E4E9B1AD842E5955FF920420ACCB70D8DE753A5632B238209")
            .append("251642AAF6FED57B29CA9AEE10D22B2832B5492B3B9BC2E9058CABD8658572F9")
            .append("2DEABEE2A5944EC19F8E5179506967DF3213AFEDD81B6E6A7D91AD99AB292F4F")
            .append("77471CD5F89F1B783C9BDBB0B858B4AFC6D12A1F260BC34DFB9576770EB6C89D")
            .append("9F1658EA2B4CF0ABEA0DF54560D177A07DAB76B3DBCC6AD28B7001AA7C9823B4")
            .append("7237AF07CF44CD1C1B1D7243912D9B7B55036B327140A4146723C3A75B7B2AF1")
            .append("2D02CB71F18C1FC215C3DC6C7EBA5BC5124CFC6351282A07E91B3CDCA87A2625")
            .toString();

    private static final String SERVICE_HOST_KEY = new StringBuilder()
            .append("BC368817C06D51C9DA0C29226D041B9E4432EFC446974E5302841D73353696B6")
            .append("AE20F58D9A41F29E4E9B1AD842E5955FF920420ACCB70D8DE753A5632B238209")
            .append("251642AAF6FED57B29CA9AEE10D22B2832B5492B3B9BC2E9058CABD8658572F9")
            .append("2DEABEE2A5944EC19F8E5179506967DF3213AFEDD81B6E6A7D91AD99AB292F4F")
            .append("77471CD5F89F1B783C9BDBB0B858B4AFC6D12A1F260BC34DFB9576770EB6C89D")
            .append("9F1658EA2B4CF0ABEA0DF54560D177A07DAB76B3DBCC6AD28B7001AA7C9823B4")
            .append("7237AF07CF44CD1C1B1D7243912D9B7B55036B327140A4146723C3A75B7B2AF1")
            .append("2D02CB71F18C1FC215C3DC6C7EBA5BC5124CFC6351282A07E91B3CDCA87A2625")
            .toString();

    private static final String VALIDATOR_KEY = new StringBuilder()
            .append("B25A7EDC23C4BD1DBA444409C47AAF21BE2A7469A216CF5E1E0D52D9D2D896E8")
            .append("8D70AFADA9E4F599A04D67E47C029834B5F4AB0BCED8C317D12E2A92420C39A5")
            .append("C91671A836E00DE62A17FE5937D38F1FAC2EA351DA3E81EEB10D2391112C1C71")
            .append("C66E53A33282115D923997351D4682B18ABBCC9711D7DAC985ED8C0C2E384A1C")
            .append("FD42DFFCBEF2E5BA4B44DF3C52BF46DF156F437545984C42403292625920897")
            .append("8265CE56C11ED2276777FA64D45F3836A3E7EBD2377195A3C57ABE73760FFD65")
            .append("AA83D34918A9E4B243D83E02B3DD6ED13ABA431A421039ADDC8CEA03E18C97D2")
            .append("A6BAE375A7A559BE84B8A95E37EDDFD46A6952DBAE1C02D5EADD6653062A29857")
            .toString();

    /**
     * TESTLAB set: the three TEST_ strings are loaded in place of the DEVLAB strings when the
     * environment is TESTLAB.
     */
    private static final String TEST_SDM_KEY = new StringBuilder()
            .append("BE156933AF4E3C9BFCF7A8C474A1A7277A28681B8FA11F3CA25458E8D71AC70D")
            .append("5F46EB0533D3B0FB6458829658480C45EFCDB6F2A0A8D31F7999EE1C40233D82")
            .append("2047C8B385B0478649BABFA8BFB1AE0D048280B5CB724CD5E7D540F643B8B051")
            .append("5F2245338E195A5FD202EE07EA78E1D7C89C5AA7F73D2CA8ED1F80D5DBC8809E")
            .append("BAC956A4D754BD181CAE73BC3862ADED74A82A4E899B3731C416AED2BC2991B3")
            .append("EB15869902DD775D4CC07F98DCC5C5D2B3DFCA73B1E628CA79170E8EC6DCAD7B")
            .append("E744577B9CD84C3F6BE459AD91181731CA6531D7A9119E883DC1254D5E1238D3")
            .append("CA8F6DC1CDB8FD74049D38ADC33F8106FE0A3490560ED0DD55054B3377C04485")
            .toString();
    private static final String TEST_SERVICE_HOST_KEY = new StringBuilder()
            .append("BE156933AF4E3C9BFCF7A8C474A1A7277A28681B8FA11F3CA25458E8D71AC70D")
            .append("5F46EB0533D3B0FB6458829658480C45EFCDB6F2A0A8D31F7999EE1C40233D82")
            .append("2047C8B385B0478649BABFA8BFB1AE0D048280B5CB724CD5E7D540F643B8B051")
            .append("5F2245338E195A5FD202EE07EA78E1D7C89C5AA7F73D2CA8ED1F80D5DBC8809E")
            .append("BAC956A4D754BD181CAE73BC3862ADED74A82A4E899B3731C416AED2BC2991B3")
            .append("EB15869902DD775D4CC07F98DCC5C5D2B3DFCA73B1E628CA79170E8EC6DCAD7B")
            .append("E744577B9CD84C3F6BE459AD91181731CA6531D7A9119E883DC1254D5E1238D3")
            .append("CA8F6DC1CDB8FD74049D38ADC33F8106FE0A3490560ED0DD55054B3377C04485")
            .toString();
    private static final String TEST_VALIDATOR_KEY = new StringBuilder()
            .append("D252975D6CAF6FD89BF3DBDC5F31777B6D45E66C32766FA685EE34A85ACB443B")
            .append("E1634AFB9B2419FC37BE4A63D32D170E75DBE1F7BA2CFAE979178E044E92F919")
            .append("18216FAEE8E564841A2F499F19629CFEB44A423C82570CBA97D1FC109EC71248")
            .append("2CAB14316E7102035650D84FC6F5E40231D7B555B5C4954646870D2D20DD07CA")
            .append("7CE70C89CFA4B8634F1E837B6BF979FF8AEF925D700D5D99242D9F6EFE72E449")
            .append("1BDCD861A320379F3E90D386C1DA1C740BD5676297E15DD7C7F926B4C1EC12AF")
            .append("F75DD237B3724A734D6BED91E81EBFFB3D91FE717961FF20C411865B4DB31F6B")
            .append("ED05B09BD7BC6B83F42BA34D63F14D061569D6AB3E35F5AEC077BA814CABB59B")
            .toString();
    /**
     * PREPROD set. Its environment is FINAL, so these moduli cannot be replaced through
     * newKeystoreWithKey.
     */
    private static final String PREPROD_SDM_KEY = new StringBuilder()
            .append("C8CE58273D752EC560A18CACE6941453797F630CF58AACD51E039C8F72C709E1")
            .append("BD0BBE91FA43EDF8766E6273EC3F68850BAF4A6309421DBD8B51C158D8312E8C")
            .append("07D1C4AD178911FBF66EDC1B606E41AB866D93D8B7BEF015462BEC2E02C2BBD0")
            .append("2541CA7C992B08F2F79227C3DA69029DC56C0392F04F08781E473DEAFF2104EF")
            .append("779B47DB87F832FA87218A6283F6EA03F1A7CDE3F58D878E6FCBFA23614A1683")
            .append("E8E3DBD25FF5028153E66DA694E74D6A063FFAEE8AEE878B34F86CB30FF91746")
            .append("EC0859D22A97DDD8E210A6769CC8FA076F81FF067C45795A67128D2099AEFCB8")
            .append("0DA61AB2692158BDF560AF01974C64B6C7B933F1DB4D0860848C6BD61D516101")
            .toString();
    private static final String PREPROD_SERVICE_HOST_KEY = new StringBuilder()
            .append("C8CE58273D752EC560A18CACE6941453797F630CF58AACD51E039C8F72C709E1")
            .append("BD0BBE91FA43EDF8766E6273EC3F68850BAF4A6309421DBD8B51C158D8312E8C")
            .append("07D1C4AD178911FBF66EDC1B606E41AB866D93D8B7BEF015462BEC2E02C2BBD0")
            .append("2541CA7C992B08F2F79227C3DA69029DC56C0392F04F08781E473DEAFF2104EF")
            .append("779B47DB87F832FA87218A6283F6EA03F1A7CDE3F58D878E6FCBFA23614A1683")
            .append("E8E3DBD25FF5028153E66DA694E74D6A063FFAEE8AEE878B34F86CB30FF91746")
            .append("EC0859D22A97DDD8E210A6769CC8FA076F81FF067C45795A67128D2099AEFCB8")
            .append("0DA61AB2692158BDF560AF01974C64B6C7B933F1DB4D0860848C6BD61D516101")
            .toString();
    private static final String PREPROD_VALIDATOR_KEY = new StringBuilder()
            .append("BEA565B3A81095EE527F0D423C3D701ECA091F221F0950803007DB28EB0067CC")
            .append("6F4C519437F26F9B3F382943C00D85E1683C9AEC08B897951694B2DCA86D1813")
            .append("B22B89327091C1E460D49A7680F29C180B33250DA93AA217549DEA2C6B818328")
            .append("8537DDCEC38545EE96D27878D23B8CB630106CA012CDEECB4FB4C68ED20D23F")
            .append("1E696AFC60A65695CEDB35B509D27E8676593FDCE6CEE5AAB0A53A92E5C57E70")
            .append("CE043B6DC435FBA6000F489B072AD11B11B4BA341EFD8BA1CBB98955A251450B")
            .append("98D290E25658ED71CB680A7AED7D6A339FE797E0624E5F4F4E60880CE0CC67B6B")
            .append("103E3CBF07E7F4B5667CB1C585ECB85B0E6F3E6F4D1EBCF50BA9DF3BFD4314F3")
            .toString();

    /**
     * PROD set, also FINAL. Editing these strings is the only way to change the moduli that a PROD
     * keystore returns.
     */
    private static final String PROD_SDM_KEY = new StringBuilder()
            .append("CFAED71FC1EBDE65AA93C740E67B0D2D491943C49EED408FA1147A5C53632EEA")
            .append("FFD573595CF0E4D76241015643A4E6C36152369D0BEF79E4588DD963DDE4C399")
            .append("0AA4D240345F8351ABAC66DA29A1B615167A749F82AE198A6B1883A08F3AABCA")
            .append("8C53A81B8C7D6054916E5FB703EBED842C1A430C6F1E8BEB54DB13E9B00293E6")
            .append("83B61EC79571587CBB0A018CEECA65EFFA38CE09307F4F3D3AC5390CEC8291BE")
            .append("F536FDBAE354D413AE9F26001ED716C6702783C57BAC2DA212D87EC574C0313B")
            .append("F736088DAD3A8CC36ECF197A4468D2E6D065C38251E142A8C6924EDBA6FE70A5")
            .append("1A692A4C455BFA3DBC1B6CFF45CCF95B4AA051B129C7DD06F3A43932CF4D4D99")
            .toString();

    private static final String PROD_SERVICE_HOST_KEY = new StringBuilder()
            .append("CFAED71FC1EBDE65AA93C740E67B0D2D491943C49EED408FA1147A5C53632EEA")
            .append("FFD573595CF0E4D76241015643A4E6C36152369D0BEF79E4588DD963DDE4C399")
            .append("0AA4D240345F8351ABAC66DA29A1B615167A749F82AE198A6B1883A08F3AABCA")
            .append("8C53A81B8C7D6054916E5FB703EBED842C1A430C6F1E8BEB54DB13E9B00293E6")
            .append("83B61EC79571587CBB0A018CEECA65EFFA38CE09307F4F3D3AC5390CEC8291BE")
            .append("F536FDBAE354D413AE9F26001ED716C6702783C57BAC2DA212D87EC574C0313B")
            .append("F736088DAD3A8CC36ECF197A4468D2E6D065C38251E142A8C6924EDBA6FE70A5")
            .append("1A692A4C455BFA3DBC1B6CFF45CCF95B4AA051B129C7DD06F3A43932CF4D4D99")
            .toString();


    private static final String PROD_VALIDATOR_KEY = new StringBuilder()
            .append("B1974C1FEAFBB586BC38C1718FC828BD7F88F226550F490EECD2D5965AF400F1")
            .append("BE93B9AD45182CDF65C29D61DED21A8CC0DE7F4A854078208A9B4B8BA8BE9799")
            .append("DC770B883052EA2DED13E864E89069216CF3C93DDEA6F7C1070360138F6B178A")
            .append("8270674579D7DCA0E007DD69F0C18846A6C9C5CDA6639CBEBB3C85B9E6C698C4")
            .append("67F467E518190F656FC7460D6BD6994BCD137C165A571643AE455464A3741593")
            .append("072DB14A3AC7E8491B81822D19AA6FC4507D58AD2C3A1F8E8F98418879CCBBD8")
            .append("924238B59A71F77AA8D6AFE6764F3F0E9ECE420CAB54F32C7B9A66885DD298FC")
            .append("906802816E68C20321DD7B7E63630452D53F3A03459AF5B76EBEE8DB52FF353B")
            .toString();

    /**
     * Kept so that copies stay in the same environment and newKeystoreWithKey can check whether an
     * override is allowed.
     */
    private final Environment environment;
    /**
     * Only SDM, SERVICE_HOST and Validator are filled by the constructor. The other Recipient
     * values get an entry only through newKeystoreWithKey.
     */
    private final HashMap<Recipient, BigInteger> keys;

    /**
     * Every key string here and every override value is read as base-16 text, so "FF" parses to
     * 255.
     */
    private static final int RADIX = 16;
    /**
     * Parsed in getExponent to the decimal value 65537. No per-recipient exponent exists.
     */
    private static final String FERMAT_4 = "65537";
    private static final String ALGORITHM = "RSA";


    /**
     * Creates a new keyStore of the specified environment.
     *
     * @param env the keystore environment
     */
    public KeyStore(final Environment env) {
        this.environment = env;
        this.keys = new HashMap<>();

        // A null env makes this switch throw NullPointerException. An unlisted environment would
        // leave the map empty.
        switch (env) {
            case DEVLAB:
                this.keys.put(Recipient.SDM, new BigInteger(SDM_KEY, RADIX));
                this.keys.put(Recipient.SERVICE_HOST, new BigInteger(SERVICE_HOST_KEY, RADIX));
                this.keys.put(Recipient.Validator, new BigInteger(VALIDATOR_KEY, RADIX));
                break;

            case TESTLAB:
                this.keys.put(Recipient.SDM, new BigInteger(TEST_SDM_KEY, RADIX));
                this.keys.put(Recipient.SERVICE_HOST, new BigInteger(TEST_SERVICE_HOST_KEY, RADIX));
                this.keys.put(Recipient.Validator, new BigInteger(TEST_VALIDATOR_KEY, RADIX));
                break;

            case PREPROD:
                this.keys.put(Recipient.SDM, new BigInteger(PREPROD_SDM_KEY, RADIX));
                this.keys.put(Recipient.SERVICE_HOST, new BigInteger(PREPROD_SERVICE_HOST_KEY, RADIX));
                this.keys.put(Recipient.Validator, new BigInteger(PREPROD_VALIDATOR_KEY, RADIX));
                break;

            case PROD:
                this.keys.put(Recipient.SDM, new BigInteger(PROD_SDM_KEY, RADIX));
                this.keys.put(Recipient.SERVICE_HOST, new BigInteger(PROD_SERVICE_HOST_KEY, RADIX));
                this.keys.put(Recipient.Validator, new BigInteger(PROD_VALIDATOR_KEY, RADIX));
                break;

            // Not reached by the four current constants. If a new constant lands here, every
            // getModulus call on that store returns null.
            default:
                break;
        }
    }

    /**
     * Used by cloneKeystore. It copies the given map into a new HashMap, so later puts on the copy
     * leave the source store unchanged.
     */
    private KeyStore(final Environment environment, final HashMap<Recipient, BigInteger> keys) {
        this.environment = environment;
        this.keys = new HashMap<>(keys);
    }

    /**
     * Looks the recipient up in the map. It returns null for a recipient with no entry, for
     * example Merchant in a store built by the public constructor.
     */
    public BigInteger getModulus(final Recipient recipient) {
        return keys.get(recipient);
    }

    /**
     * Builds a new BigInteger on every call. The value is the same for every recipient and every
     * environment.
     */
    public BigInteger getExponent() {
        return new BigInteger(FERMAT_4);
    }

    /**
     * Creates a new keystore for the default environment.
     */
    public KeyStore() {
        // The no-argument constructor falls back to DEVLAB, whose moduli can be overridden.
        this(Environment.DEVLAB);
    }

    /**
     * Each environment fixes, at declaration, whether its moduli may be replaced. The
     * constructor's switch must have a case for any new constant, or that store gets no keys.
     */
    public enum Environment {
        DEVLAB(Overridability.OVERRIDABLE),
        TESTLAB(Overridability.OVERRIDABLE),
        PREPROD(Overridability.FINAL),
        PROD(Overridability.FINAL);

        /**
         * Read only by newKeystoreWithKey to allow or refuse an override.
         */
        private final Overridability overridable;

        Environment(final Overridability overridable) {
            this.overridable = overridable;
        }
    }

    /**
     * Map keys for the moduli. The keystore defines no key for CentralSigner, Merchant or
     * CentralServerFE by itself.
     */
    public enum Recipient {
        Validator,
        CentralSigner,
        Merchant,
        CentralServerFE,
        SDM,
        SERVICE_HOST
    }

    /**
     * Returns a store with the same environment and its own map holding the same moduli.
     * BigInteger values are immutable, so sharing them between stores is harmless.
     */
    public KeyStore cloneKeystore() {
        return new KeyStore(environment, this.keys);
    }

    /**
     * Leaves this store unchanged and returns a modified copy. value is parsed as hex, so "0A1B"
     * becomes 2587. Text that is not hex, or an empty string, makes the BigInteger constructor
     * throw NumberFormatException.
     */
    public KeyStore newKeystoreWithKey(final Recipient keyName, final String value) {
        // DEVLAB and TESTLAB pass this check. PREPROD and PROD go to the exception branch.
        if (environment.overridable == Overridability.OVERRIDABLE) {
            KeyStore keyStore = cloneKeystore();
            // put replaces an existing entry or adds a new recipient. For example, Merchant can be
            // given a modulus this way even though the constructor never sets one.
            keyStore.keys.put(keyName, new BigInteger(value, RADIX));
            return keyStore;
        } else {
            // Thrown before any copy is made, so no partly changed store escapes.
            throw new IllegalStateException("Tried to override key on a non-overridable environment");
        }
    }

    /**
     * Package-private, so callers outside this package can't read it. They learn an environment's
     * overridability only by trying newKeystoreWithKey.
     */
    enum Overridability {OVERRIDABLE, FINAL}
}
