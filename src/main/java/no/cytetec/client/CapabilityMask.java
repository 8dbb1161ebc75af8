package no.cytetec.client;

/**
 * Bit string of capabilities: the character at position n (counted from 1) is '1'
 * when the capability with bit index n is present.
 */
public final class CapabilityMask
{
    private final String bits;

    private CapabilityMask(String bits) {
        this.bits = bits;
    }


    public CapabilityMask(Capability ... capabilities)
    {
        this(toBitString(capabilities));
    }

    /**
     * Capability n sets character n-1, and the string grows to the highest index. Example: C1 and
     * C3 give "101"; no capabilities give "0".
     */
    private static String toBitString(Capability... capabilities) {
        StringBuilder str = new StringBuilder("0");
        for (Capability cap : capabilities)
        {
            if (str.length() < cap.bitIndex)
                for (int i = str.length(); i < cap.bitIndex; i++)
                    str.append("0");
            str.replace(cap.bitIndex-1, cap.bitIndex, "1");
        }

        return str.toString();
    }

    /**
     * An empty argument list throws ArrayIndexOutOfBoundsException.
     */
    public final boolean hasCapabilities(Capability... capabilities)
    {
        String clientCapabilities = this.bits;
        boolean hasCapabilities = clientCapabilities != null;
        // only the first requested capability is checked
        Capability cap = capabilities[0];
        // A mask shorter than the bit index means the capability is absent.
        hasCapabilities = hasCapabilities && clientCapabilities != null
            && clientCapabilities.length() >= cap.bitIndex
            && clientCapabilities.charAt(cap.bitIndex - 1) == '1';
        return hasCapabilities;
    }

    @Override
    public final String toString() {
        return bits;
    }
}
