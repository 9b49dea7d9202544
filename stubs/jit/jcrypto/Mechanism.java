package jit.jcrypto;

/**
 * Stand-in for the vendor's crypto API mechanism: a PKCS#11 mechanism type
 * number, such as 0x200 (MD2), 0x210 (MD5) or 0x220 (SHA-1).
 */
public class Mechanism {

	private int type;

	public Mechanism(int _type) {
		type = _type;
	}

	public int getMechanismType() {
		return type;
	}
}
