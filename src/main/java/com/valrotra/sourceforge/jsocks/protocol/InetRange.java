package com.valrotra.sourceforge.jsocks.protocol;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set of client addresses. The entry "." stands for every address; any other entry is one host
 * name or address.
 */
public class InetRange {

    private boolean any;
    private final List<InetAddress> addresses = new ArrayList<>();

    public void add(String entry) throws UnknownHostException {
        if (".".equals(entry)) any = true;
        else addresses.addAll(Arrays.asList(InetAddress.getAllByName(entry)));
    }

    public boolean contains(InetAddress address) {
        return any || addresses.contains(address);
    }
}
