package cfca.sadk.lib.crypto;

/**
 * Stand-in for the cfca.sadk SDK: present only for Sm2Certs.checkFunctions, which looks it up by
 * name; nothing calls its members.
 */
public class JCrypto {
}
