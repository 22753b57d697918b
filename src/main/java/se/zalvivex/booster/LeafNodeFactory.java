package se.zalvivex.booster;

import se.zalvivex.booster.impl.LeafNodeImpl;

/**
 * Class responsible for constructing leaf nodes
 */

public class LeafNodeFactory {
    /**
     * Create a leaf node for interaction with booster
     */
    public static LeafNode createLeafNode() {
        return new LeafNodeImpl();
    }
}
