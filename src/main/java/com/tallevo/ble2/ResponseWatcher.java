package com.tallevo.ble2;

import org.json.JSONObject;

/**
 * Decides when the reply (or replies) to a sent command have all arrived.
 */
public abstract class ResponseWatcher {

    public abstract boolean isFinished();

    public abstract void onPacketReceived(JSONObject packet);

    /**
     * Done after one reply to the named command. A reply whose header names another command is
     * not counted; a reply without a command name is.
     */
    public static class OneResponse extends ResponseWatcher {
        private final String command;
        private boolean finished;

        public OneResponse(String command) {
            this.command = command;
        }

        @Override
        public synchronized boolean isFinished() {
            return finished;
        }

        @Override
        public synchronized void onPacketReceived(JSONObject packet) {
            JSONObject header = packet == null ? null : packet.optJSONObject("header");
            String replyTo = header == null ? null : header.optString("command", null);
            if (replyTo == null || command == null || replyTo.equals(command)) {
                finished = true;
            }
        }
    }

    /** For commands the lock does not answer: finished from the start. */
    public static class NoResponse extends ResponseWatcher {
        @Override
        public boolean isFinished() {
            return true;
        }

        @Override
        public void onPacketReceived(JSONObject packet) {
        }
    }
}
