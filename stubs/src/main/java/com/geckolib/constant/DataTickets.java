// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.constant;

import com.geckolib.constant.dataticket.DataTicket;

public final class DataTickets {
    private DataTickets() {
    }

    public static <D> DataTicket<D> create(String id, Class<? extends D> objectType) {
        return new DataTicket<>(id, objectType);
    }
}
