package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import java.security.Provider;

/**
 * JCE Encryption Entry.
 */
public class JceEncryptions$Entry extends JceEncryptionFactory$Entry {
    
    public JceEncryptions$Entry(String ssh, String desired,
        Object generic, int frameLength, int keyLength) {
        
        super(ssh, desired, generic, frameLength, keyLength);
    }

    /**
     * Updates the JceEncryptionFactory using the specified factory.
     * @param factory the factory to update.
     * @param provider the preferred provider for this algorithm.
     * @return the JceEncryptionFactory after the update.
     */
    public JceEncryptionFactory update(JceEncryptionFactory factory, 
        String provider) {
        
        JceEncryptionFactory$Entry entry = entryFor(name, algorithm, 
            provider, blockLength, keyLength);

        return factory.set(entry);
    }
    
    /**
     * Updates the JceEncryptionFactory using the specified factory.
     * @param factory the factory to update.
     * @param provider the preferred provider for this algorithm.
     * @return the JceEncryptionFactory after the update.
     */
    public JceEncryptionFactory update(JceEncryptionFactory factory, 
        Provider provider) {
        
        JceEncryptionFactory$Entry entry = entryFor(name, algorithm, 
            provider, blockLength, keyLength);

        return factory.set(entry);
    }
}
