package unnamed;

import java.math.BigInteger;

public final class BigInt {
    private final BigInteger value;

    private BigInt(BigInteger value) {
        this.value = value;
    }

    public BigInt(String text, int radix) {
        this(new BigInteger(text, radix));
    }

    public BigInt(String text) {
        this(new BigInteger(text));
    }

    public BigInt(byte[] bytes) {
        this(new BigInteger(bytes));
    }

    public final BigInt add(BigInt other) {
        return new BigInt(value.add(other.value));
    }

    public final BigInt shiftLeft(int bits) {
        return new BigInt(value.shiftLeft(bits));
    }

    public final BigInt shiftRight(int bits) {
        return new BigInt(value.shiftRight(bits));
    }

    public final BigInt mod(BigInt modulus) {
        return new BigInt(value.mod(modulus.value));
    }

    public final BigInt pow(int exponent) {
        return new BigInt(value.pow(exponent));
    }

    public final BigInt modPow(BigInt exponent, BigInt modulus) {
        return new BigInt(value.modPow(exponent.value, modulus.value));
    }

    public final int compareTo(BigInt other) {
        return value.compareTo(other.value);
    }

    public final int signum() {
        return value.signum();
    }

    public final byte[] toByteArray() {
        return value.toByteArray();
    }

    public final String toString(int radix) {
        return value.toString(radix);
    }
}
