// Stand-in for the Swrve SDK (not Swrve's code): what an in-app purchase gives, name -> {amount, type}.
package com.swrve.sdk;

import java.util.HashMap;
import java.util.Map;

public class SwrveIAPRewards {
    private final Map<String, Object> rewards = new HashMap<>();

    public void addItem(String name, long quantity) {
        add(name, quantity, "item");
    }

    public void addCurrency(String name, long amount) {
        add(name, amount, "currency");
    }

    private void add(String name, long amount, String type) {
        Map<String, Object> reward = new HashMap<>();
        reward.put("amount", amount);
        reward.put("type", type);
        rewards.put(name, reward);
    }

    Map<String, Object> toMap() {
        return rewards;
    }
}
