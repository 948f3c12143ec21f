package io.nekohasekai.libbox;

import java.util.Arrays;
import java.util.Iterator;

/** Stand-in for the libbox core: one proxied connection with its route (chain of outbound tags). */
public final class Connection {
    private final String id;
    private final String domain;
    private final String destination;
    private final String outbound;
    private final String rule;
    private final String[] chain;

    public Connection(String id, String domain, String destination, String outbound, String rule, String... chain) {
        this.id = id;
        this.domain = domain;
        this.destination = destination;
        this.outbound = outbound;
        this.rule = rule;
        this.chain = chain;
    }

    public String getID() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public String displayDestination() {
        return destination;
    }

    public String getOutbound() {
        return outbound;
    }

    public String getRule() {
        return rule;
    }

    public StringIterator chain() {
        final Iterator<String> tags = Arrays.asList(chain).iterator();
        return new StringIterator() {
            @Override
            public boolean hasNext() {
                return tags.hasNext();
            }

            @Override
            public String next() {
                return tags.next();
            }
        };
    }
}
