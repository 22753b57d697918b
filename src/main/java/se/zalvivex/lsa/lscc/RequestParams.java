/*
 * Immutable value describing one lease request: a product id, required and forbidden feature
 * values, and a count. Equality and hashing cover all four fields, so equal requests compare equal
 * and hash alike when used as map keys.
 */
package se.zalvivex.lsa.lscc;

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
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        RequestParams that = (RequestParams) o;

        if (requiredFeatures != that.requiredFeatures) return false;
        if (forbiddenFeatures != that.forbiddenFeatures) return false;
        if (count != that.count) return false;
        // productId may be null, and two null ids count as equal.
        return productId != null ? productId.equals(that.productId) : that.productId == null;

    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 combination over the same four fields that equals checks,
        // with a null productId contributing 0.
        int result = productId != null ? productId.hashCode() : 0;
        result = 31 * result + requiredFeatures;
        result = 31 * result + forbiddenFeatures;
        result = 31 * result + count;
        return result;
    }

    @Override
    public String toString() {
        return "RequestParams{" +
                "productId='" + productId + '\'' +
                ", requiredFeatures=" + requiredFeatures +
                ", forbiddenFeatures=" + forbiddenFeatures +
                ", count=" + count +
                '}';
    }
}
