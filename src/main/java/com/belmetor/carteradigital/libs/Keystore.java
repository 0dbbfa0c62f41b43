/*
 * Keeps one RSA key pair under a fixed alias in the AndroidKeyStore and uses it to turn strings
 * into ciphertext and back. The constructor loads the keystore, and createNewKeys must have
 * generated the pair, now or on an earlier run, before encryptString or decryptString can find it.
 * deleteKey removes the pair. encryptString cuts text into chunks, encrypts each with the public
 * key and joins their Base64 forms with SEPARATOR, and decryptString splits on it and decrypts
 * each chunk with the private key. Each method catches its own exceptions and calls Home.Log, and
 * the two string methods then return an empty string.
 */
package com.belmetor.carteradigital.libs;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.belmetor.carteradigital.Home;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

// Cifra y descifra textos con una llave RSA guardada en el AndroidKeyStore
public class Keystore {
    private Context context;
    /**
     * Stays null if loading fails in the constructor, and every later call then throws inside its
     * try block and only logs.
     */
    private KeyStore keyStore;
    /**
     * The single entry that all methods create, read and delete.
     */
    private String alias="CD";
    private static final String SEPARATOR=":";
    /**
     * PKCS#1 v1.5 padding limits each plaintext to the key's modulus length minus 11 bytes, which
     * is why long text is encrypted in chunks.
     */
    private static final String ALGORITHM="RSA/ECB/PKCS1Padding";
    /**
     * Counted in Java chars, not bytes; the cipher receives the UTF-8 bytes of that many chars.
     */
    private static final int BLOCK_SIZE=128;

    public Keystore(Context context){
        this.context=context;

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A KeyStore must be loaded before any other call; AndroidKeyStore takes no input
            // stream.
            keyStore.load(null);
        }catch (Exception e){
            Home.Log("Error:keystore");
        }
    }

    public void createNewKeys(){
        try {
            // An existing pair is kept, so text encrypted earlier stays readable, and a repeated
            // call only logs.
            if (!keyStore.containsAlias(alias)){
                Calendar start = Calendar.getInstance();
                Calendar sets = Calendar.getInstance();
                // The certificate is valid from now until seven days later.
                sets.add(Calendar.DAY_OF_MONTH, 7);

                KeyPairGeneratorSpec keyPairGeneratorSpec=new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(alias)
                        .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(sets.getTime()).build();

                KeyPairGenerator kpg=KeyPairGenerator.getInstance("RSA","AndroidKeyStore");
                kpg.initialize(keyPairGeneratorSpec);
                // The returned pair is discarded because the other methods fetch it from the
                // keystore by alias.
                kpg.generateKeyPair();
            }
            else {
                Home.Log("Error:repeat");
            }
        }catch (Exception e){
            Home.Log("Error:KeystoreNew");
        }
    }

    public void deleteKey(){
        try {
            // Afterwards encryptString returns "" until createNewKeys runs again, and ciphertext
            // made with the old pair can no longer be decrypted.
            keyStore.deleteEntry(alias);
        }catch (Exception e){
            Home.Log("Error:KeystoreDelete");
        }
    }

    public String encryptString(String data){
        try {
            // getCertificate returns null when the alias is absent, so a missing key ends in the
            // catch block even for empty input.
            PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
            if(data!=null&&!data.isEmpty()) {
                Cipher inputCipher = Cipher.getInstance(ALGORITHM);
                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                StringBuilder encryptData=new StringBuilder();
                encryptByLenght(data, encryptData, inputCipher);
                return encryptData.toString();

            }else{
                Home.Log("Error:KeystoreDataEmpty");
                return "";
            }
        }catch (Exception e){
            e.printStackTrace();
            Home.Log("Error:KeystoreDataEncrypt");
        }
        // Reached only after an exception, and returns "" so no plaintext is handed back.
        return "";
    }

    // Cifra el texto en bloques de BLOCK_SIZE caracteres unidos por SEPARATOR
    private void encryptByLenght(String data, StringBuilder encryptData, Cipher inputCipher) {
        try {
            // Strictly greater, so exactly 128 chars yield one block; 300 chars give blocks of
            // 128, 128 and 44, written as "b1:b2:b3".
            if(data.length()>BLOCK_SIZE){
                // When char 127 is a high surrogate its low partner is char 128, so the cut moves
                // to 127 to keep the pair together, and the next chunk starts with that surrogate.
                int end = Character.isHighSurrogate(data.charAt(BLOCK_SIZE - 1)) ? BLOCK_SIZE - 1 : BLOCK_SIZE;
                encryptData.append(Base64.encodeToString(inputCipher.doFinal(data.substring(0, end).getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT));
                encryptData.append(SEPARATOR);
                encryptByLenght(data.substring(end),encryptData, inputCipher);
            }else{
                encryptData.append(Base64.encodeToString(inputCipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT));
            }
        }catch (Exception e){
            e.printStackTrace();
            Home.Log("Error:KeystoreDataEncrypt");
            // Rethrown so encryptString's catch drops the partly built string instead of returning
            // a partial ciphertext.
            throw new IllegalStateException(e);
        }
    }

    public String decryptString(String data) {
        String dencryptedString;
        try {

            // A null argument throws here and ends in the catch, returning ""; an empty one
            // returns before any key lookup.
            if(data.equals("")){
                return  "";
            }
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
            Cipher out = Cipher.getInstance(ALGORITHM);
            out.init(Cipher.DECRYPT_MODE, key);
            StringBuilder decryptDataBuilder=new StringBuilder();
            // split reads SEPARATOR as a regex, and ":" has no special meaning there and is no
            // Base64 letter, so it matches only between blocks.
            String[] dataList=data.split(SEPARATOR);

            for (int i=0; i<dataList.length; i++){
                // doFinal resets the cipher after each chunk, so one Cipher instance decrypts
                // every block in turn.
                byte[] decodeVal = out.doFinal(Base64.decode(dataList[i], Base64.DEFAULT));
                // Android's default charset is UTF-8, which matches the bytes encryptByLenght
                // encrypted.
                decryptDataBuilder.append(new String(decodeVal));
            }
            dencryptedString = decryptDataBuilder.toString();
        }catch (Exception e){
            e.printStackTrace();
            Home.Log("Error:KeystoreDataDencrypt");
            return  "";
        }
        return dencryptedString;
    }
}
