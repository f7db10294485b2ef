package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.util.security.JceProviders;

import java.security.Provider;

/**
 * Default JCE SSH encryptions.
 */
public class JceEncryptions {

    // encoded names and algorithms of the entries
    private static final String[] STRINGS = decodeStrings();

    /**
     * No encryption
     */
    public static final JceEncryptions$Entry NONE = new JceEncryptions$Entry(STRINGS[45], "", null, 8, 1) {

        // no provider required
        @Override
        public JceEncryptionFactory update(JceEncryptionFactory factory,
            String provider) {

            return factory.set(NONE);
        }

        // no provider required
        @Override
        public JceEncryptionFactory update(JceEncryptionFactory factory,
            Provider provider) {

            return factory.set(NONE);
        }
    };

    /**
     * 3DES-CBC
     */
    public static final JceEncryptions$Entry THREE_DES_CBC =
        new JceEncryptions$Entry(STRINGS[4], STRINGS[31], JceProviders.getDefault(), 8, 24);

    /**
     * 3DES-CTR
     */
    public static final JceEncryptions$Entry THREE_DES_CTR =
        new JceEncryptions$Entry(STRINGS[7], STRINGS[21], JceProviders.getDefault(), 8, 24);
    
    /**
     * Blowfish-CBC
     */
    public static final JceEncryptions$Entry BLOWFISH_CBC =
        new JceEncryptions$Entry(STRINGS[22], STRINGS[29], JceProviders.getDefault(), 8, 16);
    
    /**
     * Blowfish-CTR
     */
    public static final JceEncryptions$Entry BLOWFISH_CTR =
        new JceEncryptions$Entry(STRINGS[17], STRINGS[47], JceProviders.getDefault(), 8, 16);
    
    /**
     * Twofish128-CBC
     */
    public static final JceEncryptions$Entry TWOFISH128_CBC =
        new JceEncryptions$Entry(STRINGS[26], STRINGS[28], JceProviders.getDefault(), 16, 16);
    
    /**
     * Twofish128-CTR
     */
    public static final JceEncryptions$Entry TWOFISH128_CTR =
        new JceEncryptions$Entry(STRINGS[18], STRINGS[13], JceProviders.getDefault(), 16, 16);

    /**
     * Twofish192-CBC
     */
    public static final JceEncryptions$Entry TWOFISH192_CBC =
        new JceEncryptions$Entry(STRINGS[9], STRINGS[46], JceProviders.getDefault(), 16, 24);

    /**
     * Twofish192-CTR
     */
    public static final JceEncryptions$Entry TWOFISH192_CTR =
        new JceEncryptions$Entry(STRINGS[37], STRINGS[35], JceProviders.getDefault(), 16, 24);

    /**
     * Twofish-CBC
     */
    public static final JceEncryptions$Entry TWOFISH_CBC =
        new JceEncryptions$Entry(STRINGS[39], STRINGS[46], JceProviders.getDefault(), 16, 32);

    /**
     * Twofish256-CBC
     */
    public static final JceEncryptions$Entry TWOFISH256_CBC =
        new JceEncryptions$Entry(STRINGS[30], STRINGS[46], JceProviders.getDefault(), 16, 32);

    /**
     * Twofish256-CTR
     */
    public static final JceEncryptions$Entry TWOFISH256_CTR =
        new JceEncryptions$Entry(STRINGS[8], STRINGS[35], JceProviders.getDefault(), 16, 32);

    /**
     * AES-128-CBC
     */
    public static final JceEncryptions$Entry AES128_CBC =
        new JceEncryptions$Entry(STRINGS[36], STRINGS[40], JceProviders.getDefault(), 16, 16);

    /**
     * AES-128-CTR
     */
    public static final JceEncryptions$Entry AES128_CTR =
        new JceEncryptions$Entry(STRINGS[49], STRINGS[6], JceProviders.getDefault(), 16, 16);

    /**
     * AES-192-CBC
     */
    public static final JceEncryptions$Entry AES192_CBC =
        new JceEncryptions$Entry(STRINGS[15], STRINGS[27], JceProviders.getDefault(), 16, 24);

    /**
     * AES-192-CTR
     */
    public static final JceEncryptions$Entry AES192_CTR =
        new JceEncryptions$Entry(STRINGS[32], STRINGS[51], JceProviders.getDefault(), 16, 24);

    /**
     * AES-256-CBC
     */
    public static final JceEncryptions$Entry AES256_CBC =
        new JceEncryptions$Entry(STRINGS[42], STRINGS[27], JceProviders.getDefault(), 16, 32);

    /**
     * AES-256-CTR
     */
    public static final JceEncryptions$Entry AES256_CTR =
        new JceEncryptions$Entry(STRINGS[11], STRINGS[51], JceProviders.getDefault(), 16, 32);
    
    /**
     * Serpent128-CBC
     */
    public static final JceEncryptions$Entry SERPENT128_CBC =
        new JceEncryptions$Entry(STRINGS[24], STRINGS[38], JceProviders.getDefault(), 16, 16);
    
    /**
     * Serpent128-CTR
     */
    public static final JceEncryptions$Entry SERPENT128_CTR =
        new JceEncryptions$Entry(STRINGS[0], STRINGS[5], JceProviders.getDefault(), 16, 16);
    
    /**
     * Serpent192-CBC
     */
    public static final JceEncryptions$Entry SERPENT192_CBC =
        new JceEncryptions$Entry(STRINGS[2], STRINGS[14], JceProviders.getDefault(), 16, 24);

    /**
     * Serpent192-CTR
     */
    public static final JceEncryptions$Entry SERPENT192_CTR =
        new JceEncryptions$Entry(STRINGS[50], STRINGS[10], JceProviders.getDefault(), 16, 24);

    /**
     * Serpent256-CBC
     */
    public static final JceEncryptions$Entry SERPENT256_CBC =
        new JceEncryptions$Entry(STRINGS[16], STRINGS[14], JceProviders.getDefault(), 16, 32);

    /**
     * Serpent256-CTR
     */
    public static final JceEncryptions$Entry SERPENT256_CTR =
        new JceEncryptions$Entry(STRINGS[48], STRINGS[10], JceProviders.getDefault(), 16, 32);

    /**
     * IDEA-CBC
     */
    public static final JceEncryptions$Entry IDEA_CBC =
        new JceEncryptions$Entry(STRINGS[52], STRINGS[20], JceProviders.getDefault(), 8, 16);
    
    /**
     * IDEA-CTR
     */
    public static final JceEncryptions$Entry IDEA_CTR =
        new JceEncryptions$Entry(STRINGS[3], STRINGS[43], JceProviders.getDefault(), 8, 16);

    /**
     * CAST-CBC
     */
    public static final JceEncryptions$Entry CAST_CBC =
        new JceEncryptions$Entry(STRINGS[33], STRINGS[1], JceProviders.getDefault(), 8, 16);

    /**
     * CAST-CTR
     */
    public static final JceEncryptions$Entry CAST_CTR =
        new JceEncryptions$Entry(STRINGS[23], STRINGS[12], JceProviders.getDefault(), 8, 16);

    /**
     * ARCFOUR
     */
    public static final JceEncryptions$Entry ARCFOUR =
        new JceEncryptions$Entry(STRINGS[34], STRINGS[25], JceProviders.getDefault(), 0, 16);
    
    /**
     * ARCFOUR-128
     */
    public static final JceEncryptions$Entry ARCFOUR128 =
        new JceEncryptions$Entry(STRINGS[19], STRINGS[44], JceProviders.getDefault(), 0, 16);
    
    /**
     * ARCFOUR-256
     */
    public static final JceEncryptions$Entry ARCFOUR256 =
        new JceEncryptions$Entry(STRINGS[41], STRINGS[44], JceProviders.getDefault(), 0, 32);
    
    /**
     * ALL
     */
    public static final JceEncryptions$Entry[] ALL =
        new JceEncryptions$Entry[] {
            THREE_DES_CBC, THREE_DES_CTR,
            BLOWFISH_CBC, BLOWFISH_CTR,
            TWOFISH128_CBC, TWOFISH128_CTR,
            TWOFISH192_CBC, TWOFISH192_CTR,
            TWOFISH_CBC, 
            TWOFISH256_CBC, 
            TWOFISH256_CTR,
            AES128_CBC, AES128_CTR,
            AES192_CBC, AES192_CTR,
            AES256_CBC, AES256_CTR,
            SERPENT128_CBC, SERPENT128_CTR,
            SERPENT192_CBC, SERPENT192_CTR,
            SERPENT256_CBC, SERPENT256_CTR,
            IDEA_CBC, IDEA_CTR,
            CAST_CBC, CAST_CTR,
            ARCFOUR, ARCFOUR128, ARCFOUR256
        };
    
    /**
     * FIPS-compliant encryption algorithms only.
     */
    public static final JceEncryptions$Entry[] FIPS =
            new JceEncryptions$Entry[] {
                THREE_DES_CBC, THREE_DES_CTR,
                AES128_CBC, AES192_CBC, AES256_CBC,
                AES128_CTR, AES192_CTR, AES256_CTR
            };
    
    private JceEncryptions() {
    }

    // decodes the encoded strings, read in length-prefixed chunks from two parts
    private static String[] decodeStrings() {
        String[] strings = new String[53];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 14;
        int position = -1;
        int key = 3;
        boolean lastPart = false;
        while (true) {
            position++;
            strings[count++] = decode(data.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
            } else if (lastPart) {
                return strings;
            } else {
                data = "";
                dataLength = "".length();
                chunkLength = 17;
                position = -1;
                key = 12;
                lastPart = true;
            }
        }
    }

    private static String decode(String value, int key) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 66;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 64;
                    break;
                case 4:
                    mask = 1;
                    break;
                case 5:
                    mask = 75;
                    break;
                default:
                    mask = 69;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
    
    /**
     * Updates the factory with all <code>entries</code> using the default provider.
     * @param factory the JceEncryptionFactory to initialize.
     * @param entries the entries to be used.
     * @return the initialized factory.
     */
    public static JceEncryptionFactory init(JceEncryptionFactory factory, 
        JceEncryptions$Entry... entries) {
        
        return init(factory, JceProviders.getDefault(), entries);
    }
    
    /**
     * Sets all the entries using the specified preferred provider
     * type and returns the JceEncryptionFactory.
     * @param factory the factory to initialize.
     * @param provider the preferred provider name.
     * @param entries the entries to set.
     * @return the JceEncryptionFactory.
     */
    public static JceEncryptionFactory init(JceEncryptionFactory factory, 
        String provider, JceEncryptions$Entry... entries) {
        
        for (JceEncryptions$Entry entry : entries)
            entry.update(factory, provider);
        
        return factory;
    }
    
    /**
     * Sets all the entries using the specified preferred provider
     * type and returns the JceEncryptionFactory.
     * @param factory the factory to initialize.
     * @param provider the preferred provider.
     * @param entries the entries to set.
     * @return the JceEncryptionFactory.
     */
    public static JceEncryptionFactory init(JceEncryptionFactory factory, 
        Provider provider, JceEncryptions$Entry... entries) {
        
        for (JceEncryptions$Entry entry : entries)
            entry.update(factory, provider);
        
        return factory;
    }
    
    /**
     * Sets 3DES with the default JCE provider.
     * @param factory the factory to initialize.
     * @return the factory.
     */
    public static JceEncryptionFactory initRequired(JceEncryptionFactory factory) {
        return initRequired(factory, JceProviders.getDefault());
    }

    /**
     * Sets 3DES using the specified preferred provider
     * type and returns the JceEncryptionFactory.
     * @param factory the factory to initialize.
     * @param provider the preferred provider name.
     * @return the JceEncryptionFactory.
     */
    public static JceEncryptionFactory initRequired(JceEncryptionFactory factory, 
        String provider) {
        
        return init(factory, provider, THREE_DES_CBC);
    }

    /**
     * Sets 3DES using the specified preferred provider
     * type and returns the JceEncryptionFactory.
     * @param factory the factory to initialize.
     * @param provider the preferred provider.
     * @return the JceEncryptionFactory.
     */
    public static JceEncryptionFactory initRequired(JceEncryptionFactory factory, 
        Provider provider) {
        
        return init(factory, provider, THREE_DES_CBC);
    }
    
    /**
     * Sets the recommended algorithms using the default provider.
     * @param factory the factory to init.
     * @return the factory.
     */
    public static JceEncryptionFactory initRecommended(JceEncryptionFactory factory) {
        return initRecommended(factory, JceProviders.getDefault());
    }

    /**
     * Sets the recommended algorithms using the specified preferred provider
     * type and returns the JceEncryptionFactory.
     * @param factory the factory to initialize.
     * @param provider the preferred provider name.
     * @return the JceEncryptionFactory.
     */
    public static JceEncryptionFactory initRecommended(JceEncryptionFactory factory, 
        String provider) {
        
        return init(factory, provider, AES128_CBC, AES128_CTR, AES192_CTR, 
            AES256_CTR, THREE_DES_CTR);
    }

    /**
     * Sets the recommended algorithms using the specified preferred provider
     * type and returns the JceEncryptionFactory.
     * @param factory the factory to initialize.
     * @param provider the preferred provider.
     * @return the JceEncryptionFactory.
     */
    public static JceEncryptionFactory initRecommended(JceEncryptionFactory factory, 
        Provider provider) {
        
        return init(factory, provider, AES128_CBC, AES128_CTR, AES192_CTR, 
            AES256_CTR, THREE_DES_CTR);
    }
    
    /**
     * Sets the optional algorithms using the default provider.
     * @param factory the factory to init.
     * @return the factory.
     */
    public static JceEncryptionFactory initOptional(JceEncryptionFactory factory) {
        return initOptional(factory, JceProviders.getDefault());
    }

    /**
     * Sets the optional algorithms using the specified preferred provider
     * type and returns the JceEncryptionFactory.
     * @param factory the factory to initialize.
     * @param provider the preferred provider name.
     * @return the JceEncryptionFactory.
     */
    public static JceEncryptionFactory initOptional(JceEncryptionFactory factory, 
        String provider) {
        
        return init(factory, provider, BLOWFISH_CBC, BLOWFISH_CTR, TWOFISH_CBC,
            TWOFISH256_CBC, TWOFISH256_CTR, TWOFISH192_CBC, TWOFISH192_CTR,
            TWOFISH128_CBC, TWOFISH128_CTR, AES256_CBC, AES192_CBC, 
            SERPENT256_CBC, SERPENT256_CTR, SERPENT192_CBC, SERPENT192_CTR,
            SERPENT128_CBC, SERPENT128_CTR, IDEA_CBC, IDEA_CTR, CAST_CBC, CAST_CTR,
            ARCFOUR256, ARCFOUR128, ARCFOUR);
    }

    /**
     * Sets the optional algorithms using the specified preferred provider
     * type and returns the JceEncryptionFactory.
     * @param factory the factory to initialize.
     * @param provider the preferred provider.
     * @return the JceEncryptionFactory.
     */
    public static JceEncryptionFactory initOptional(JceEncryptionFactory factory, 
        Provider provider) {
        
        return init(factory, provider, BLOWFISH_CBC, BLOWFISH_CTR, TWOFISH_CBC,
            TWOFISH256_CBC, TWOFISH256_CTR, TWOFISH192_CBC, TWOFISH192_CTR,
            TWOFISH128_CBC, TWOFISH128_CTR, AES256_CBC, AES192_CBC, 
            SERPENT256_CBC, SERPENT256_CTR, SERPENT192_CBC, SERPENT192_CTR,
            SERPENT128_CBC, SERPENT128_CTR, IDEA_CBC, IDEA_CTR, CAST_CBC, CAST_CTR,
            ARCFOUR256, ARCFOUR128, ARCFOUR);
    }

    /**
     * Sets all algorithms using the default provider.
     * @param factory the factory to init.
     * @return the factory.
     */
    public static JceEncryptionFactory initAll(JceEncryptionFactory factory) {
        return initOptional(initRecommended(initRequired(factory)));
    }

    /**
     * Sets the all the algorithms in the client order
     * using the default provider.
     * @param factory the factory to initialize.
     * @return the factory.
     */
    public static JceEncryptionFactory initAllClient(JceEncryptionFactory factory) {
        return initAllClient(factory, JceProviders.getDefault());
    }

    /**
     * Sets the all algorithms in an ordering such that the encryption
     * could be to be used by a client using the specified preferred provider
     * type and returns the JceEncryptionFactory.
     * @param factory the factory to initialize.
     * @param provider the preferred provider name.
     * @return the JceEncryptionFactory.
     */
    public static JceEncryptionFactory initAllClient(JceEncryptionFactory factory,
        String provider) {
        
        return init(factory, provider, BLOWFISH_CBC,
            AES128_CBC, AES192_CBC, AES256_CBC,
            TWOFISH192_CBC, TWOFISH256_CBC, TWOFISH_CBC,
            SERPENT128_CBC, SERPENT192_CBC, SERPENT256_CBC,
            CAST_CBC, IDEA_CBC, THREE_DES_CBC,
            AES128_CTR, AES192_CTR, AES256_CTR,
            BLOWFISH_CTR,
            TWOFISH192_CTR, TWOFISH256_CTR,
            SERPENT128_CTR, SERPENT192_CTR, SERPENT256_CTR,
            IDEA_CTR, CAST_CTR, THREE_DES_CTR,
            ARCFOUR128, ARCFOUR256, ARCFOUR)
            .set(JceEncryptionFactory$Entry.NONE);
    }

    /**
     * Sets the all algorithms in an ordering such that the encryption
     * could be to be used by a client using the specified preferred provider
     * type and returns the JceEncryptionFactory.
     * @param factory the factory to initialize.
     * @param provider the preferred provider.
     * @return the JceEncryptionFactory.
     */
    public static JceEncryptionFactory initAllClient(JceEncryptionFactory factory,
        Provider provider) {
        
        return init(factory, provider, BLOWFISH_CBC,
            AES128_CBC, AES192_CBC, AES256_CBC,
            TWOFISH192_CBC, TWOFISH256_CBC, TWOFISH_CBC,
            SERPENT128_CBC, SERPENT192_CBC, SERPENT256_CBC,
            CAST_CBC, IDEA_CBC, THREE_DES_CBC,
            AES128_CTR, AES192_CTR, AES256_CTR,
            BLOWFISH_CTR,
            TWOFISH192_CTR, TWOFISH256_CTR,
            SERPENT128_CTR, SERPENT192_CTR, SERPENT256_CTR,
            IDEA_CTR, CAST_CTR, THREE_DES_CTR,
            ARCFOUR128, ARCFOUR256, ARCFOUR)
            .set(JceEncryptionFactory$Entry.NONE);
    }
    
    /**
     * Sets the encryptions to use in FIPS mode.
     * @param factory the factory to init.
     * @return the factory.
     */
    public static JceEncryptionFactory initFipsClient(JceEncryptionFactory factory) {
        return init(factory, JceProviders.getDefault(), AES128_CBC,
            AES192_CBC, AES256_CBC, AES128_CTR, AES192_CTR, AES256_CTR,
            THREE_DES_CBC, THREE_DES_CTR);
    }
}
