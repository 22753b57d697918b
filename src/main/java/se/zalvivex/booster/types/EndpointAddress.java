/*
 * Pairs a VNodeAddress with an integer endpoint id and moves the pair through binary streams; read
 * consumes exactly the fields that write emits, in the same order, so the two methods must change
 * together.
 */
package se.zalvivex.booster.types;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import se.zalvivex.booster.config.BoosterConfig;

public class EndpointAddress
{
    private final VNodeAddress address;
    private final int endpointId;

    public EndpointAddress(final VNodeAddress address, final int endpointId)
    {
        this.address = address;
        this.endpointId = endpointId;
    }

    /**
     * Emits the node address first, then the id as a four-byte int.
     */
    public void write(final DataOutputStream out) throws IOException
    {
        this.address.write(out);
        out.writeInt(this.endpointId);
    }

    public static EndpointAddress read(final DataInput in) throws IOException
    {
        // The address is read before the id to mirror write, and what comes back is the interned
        // instance for that host and port.
        final VNodeAddress addr = VNodeAddress.read(in);
        final int id = in.readInt();
        return new EndpointAddress(addr, id);
    }

    @Override
    public String toString()
    {
        return 
            "EndpointAddress{" +
            "_nodeAddress=" + this.address +
            ", _id=" + BoosterConfig.formatEndpointId(this.endpointId) +
            '}';
    }

    public VNodeAddress getAddress()
    {
        return this.address;
    }

    public int getId()
    {
        return this.endpointId;
    }
}
