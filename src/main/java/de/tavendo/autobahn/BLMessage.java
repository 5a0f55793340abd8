/*
 * Pairs a Long id with any payload and orders instances by id, so a priority queue yields the
 * smallest id first; comparing against a non-BLMessage always reports equality.
 */
package de.tavendo.autobahn;

public class BLMessage implements Comparable<Object> {
    private final Long id;
    private final Object obj;

    public BLMessage(Long value, Object msg) {
        this.id = value;
        this.obj = msg;
    }

    public Long getId() {
        return id;
    }

    public Object getObj() {
        return obj;
    }

    @Override
    public int compareTo(Object other) {
        if (other instanceof BLMessage) {
            BLMessage another = (BLMessage) other;
            // A null id on either side throws a NullPointerException here.
            return this.getId().compareTo(another.getId());
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "BaseEvent [id=" + id + ", message=" + obj + "]";
    }
}
