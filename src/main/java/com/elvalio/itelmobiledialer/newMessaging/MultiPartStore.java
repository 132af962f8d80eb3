/*
 * Collects received message parts under a long key, which handleSipMessage sets to the packet
 * timestamp, until all parts have arrived. addPart stores a part with its number and sender, and
 * getSender returns the sender saved with the first stored part, or the given default when there
 * is none. joinParts sorts the parts by number and concatenates them, and removeIfComplete drops
 * the key once the stored count equals the total.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.MultiValueMap;

import java.util.Collections;
import java.util.List;

public final class MultiPartStore {

    private MultiValueMap<Long, Part> parts;

    public MultiPartStore() {
        parts = new MultiValueMap<Long, Part>();
    }

    private final class Part implements Comparable {
        int order;
        String content;
        String sender;

        Part(int order, String content, String sender) {
            this.order = order;
            this.content = content;
            this.sender = sender;
        }

        @Override
        public final int compareTo(Object another) {
            Part other = (Part) another;
            // Ascending by part number, so parts stored as 3, 1, 2 join as 1, 2, 3.
            return order - other.order;
        }
    }

    public final void removeIfComplete(Long id, int total) {

        List<Part> existingParts = parts.getValues(id);

        // A total of 0, which comes from a malformed part header, never matches once a part is
        // stored, so that key stays in the map.
        if (existingParts.size() == total) {
            parts.remove(id);
        }
    }//clear from hashmap if already complete

    public final String getSender(String sender, long id) {

        List<Part> existingParts = parts.getValues(id);

        if (existingParts == null)
            return sender;

        if (existingParts.size() == 0)
            return sender;

        return existingParts.get(0).sender;
    }

    public final String joinParts(Long id) {
        List<Part> existingParts = parts.getValues(id);

        Collections.sort(existingParts);

        StringBuilder sb = new StringBuilder();

        for (Part p : existingParts) {
            sb.append(p.content);
        }

        return sb.toString();
    }

    public final void addPart(Long id, int order, String content, String sender) {

        Part p = new Part(order, content, sender);

        parts.put(id, p);
    }//add to hash map


}
