/*
 * String list whose contains ignores letter case; indexOf, remove and other lookups still match
 * exactly.
 */
package uk.co.oblero.onelan.player.model;

import java.util.ArrayList;

public class CaseInsensitiveList extends ArrayList<String> {

    @Override
    public boolean contains(Object o) {
        String k = (String) o;
        for (String l : this) {
            if (k.equalsIgnoreCase(l)) {
                return true;
            }
        }

        return false;
    }
}
