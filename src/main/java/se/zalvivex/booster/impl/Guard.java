/*
 * Serializable holder of a single name fixed at construction. For name x, toString renders it as
 * Guard{_name='x'}. It defines no other behavior.
 */
package se.zalvivex.booster.impl;

import java.io.Serializable;

public class Guard implements Serializable {
    private final String _name;
    private static final long serialVersionUID = -4993197523766511460L;

    public Guard(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Guard{");
        sb.append("_name='").append(_name).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
