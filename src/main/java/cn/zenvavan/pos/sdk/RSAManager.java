package cn.zenvavan.pos.sdk;

/**
 * Holds an RSA key pair. decrypt and sign use the private key, and getPublicKey returns the public
 * one.
 */
public interface RSAManager {

    /**
     * 生成公钥、私钥对
     *
     * @return 公钥
     */
    byte[] generateKeyRSA(int param);

    /**
     * 获取公钥
     * 
     * @return 公钥
     */
    byte[] getPublicKey();

    /**
     * 私钥解密
     * 
     * @param inBuffer
     *            解密的内容
     * @return 解密后的原文
     */
    byte[] decrypt(byte[] inBuffer);

    /**
     * 签名
     * 
     * @param inBuffer
     */
    byte[] sign(byte[] inBuffer);

    /**
     * 保存公私钥
     */
    boolean saveSecretKeys(byte[] PrivateKeys, byte[] PublicKeys);

}
