/*
 * Value object for a lease request's product id, required and forbidden feature numbers and count,
 * built by MessageDecoder from the RequestParams fields. equals and hashCode both use all four
 * fields, so equal instances hash alike and can be used as keys.
 */
package se.zalvivex.lsa.protocol;

public class RequestParams {

    public final String productId;
    public final int requiredFeatures;
    public final int forbiddenFeatures;
    public final int count;

    public RequestParams(String productId, int requiredFeatures, int forbiddenFeatures, int count) {
        this.productId = productId;
        this.requiredFeatures = requiredFeatures;
        this.forbiddenFeatures = forbiddenFeatures;
        this.count = count;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Requires exactly the same class, so an instance of a subclass never equals a
        // RequestParams.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        RequestParams that = (RequestParams) other;

        if (requiredFeatures != that.requiredFeatures) {
            return false;
        }
        if (forbiddenFeatures != that.forbiddenFeatures) {
            return false;
        }
        if (count != that.count) {
            return false;
        }
        // A null productId equals only another null productId.
        return productId != null ? productId.equals(that.productId) : that.productId == null;

    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier hash over the same fields that equals compares. For example,
        // productId null, requiredFeatures 1, forbiddenFeatures 2 and count 3 give 0, then 1, then
        // 33, then 1026. Large values may wrap around in int arithmetic.
        int result = productId != null ? productId.hashCode() : 0;
        result = 31 * result + requiredFeatures;
        result = 31 * result + forbiddenFeatures;
        result = 31 * result + count;
        return result;
    }

    @Override
    public String toString() {
        return "RequestParams{"
                + "productId='" + productId + '\''
                + ", requiredFeatures=" + requiredFeatures
                + ", forbiddenFeatures=" + forbiddenFeatures
                + ", count=" + count
                + '}';
    }


}
