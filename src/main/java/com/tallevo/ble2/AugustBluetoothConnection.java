package com.tallevo.ble2;

import com.tallevo.ble2.exceptions.BluetoothException;
import com.tallevo.ble2.exceptions.BluetoothMessagingException;
import com.tallevo.ble2.proto.AugustLockProtocol;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.ble2.exceptions.BluetoothConnectionException;
import com.tallevo.ble2.exceptions.BluetoothTimeoutException;
import com.tallevo.proto.JupiterOtaProtocol;
import com.tallevo.util.Data;
import com.tallevo.util.ThreadUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a single BLE connection to a single lock.
 *
 * It manages the handshaking and authorization of the connection.
 *
 * It queues up various "commands" (which are really just byte[] messages) that should be sent over Bluetooth
 * and sends them out one-by-one, waiting for responses in between
 */
public class AugustBluetoothConnection implements AugustBluetoothManager.Listener {
    private static final Logger LOG = LoggerFactory.getLogger(AugustBluetoothConnection.class);

    /**
     * Both callbacks are posted to the main thread; this class never calls them directly.
     */
    public interface Listener {
        void onConnectionStateChanged(State previousState, State newState);
        void onReceivedPacket(JSONObject packet);
    }

    /**
     * Authorizing_* states alternate until the manager reports Connected_Authorized, and then
     * Authorized_* states alternate. A dropped connection ends in Disabled.
     */
    public enum State {
        Disabled,                         // Not listening for incoming packets.  This is either the initial state, or the connection to the BluetoothManager was dropped.

        Authorizing_ReadyToSend,          // Waiting to send the Authorize command
        Authorizing_WaitingForResponse,   // Waiting for a response to the Authorize command

        Authorized_ReadyToSend,           // We have authorized with the lock and can now send data commands
        Authorized_WaitingForDataResponse,   // Sent a command and waiting for the device to respond
        Authorized_WaitingForSecurityResponse, // Sent a command and waiting for the device to respond
        Authorized_WaitingForJupiterOTAResponse,

        Disconnecting,                     // We sent the disconnect command and now waiting for confirmation
    };

    public enum TransmitChannel {
        DATA_CHANNEL,                  // De/encrypted with the data packet cipher
        SECURITY_CHANNEL,              // De/encrypted with the security packet cipher
        JUPITER_OTA_COMMAND_CHANNEL,   // No encryption
        JUPITER_OTA_DATA_CHANNEL       // No encryption
    }

    /**
     * @see AugustBluetoothConnection#enqueueCommand
     */
    public interface ResponseCallback {

        /**
         * @param json: The data result that was received (e.g, {"hello":"world"}).  This will be null if the command was not successful.
         * @param exception: An exception that occurred if the command was not successful.  This will be null if the command was successful.
         */
        void onResponse(JSONObject json, BluetoothException exception);
    }

    // The set of services and characteristics that we are communicating with
    private final ServiceUUID serviceUUID;

    // The current state of this BluetoothConnection
    private State state = State.Disabled;

    // Listeners to be informed when this BluetoothConnection's state changes, or when we receive a complete packet from the lock
    private final Set<Listener> listeners = new LinkedHashSet<>();

    // Encrypts outgoing packets and decrypts incoming packets
    public final AugustEncryption encryption = new AugustEncryption();

    // For debugging - store the time we last sent a command
    private long timeOfLastTransmit = System.currentTimeMillis();

    // The command that is currently being sent or waiting for a response.  It MUST be in one of the states "Authorizing_WaitingForResponse", "Authorized_WaitingForDataResponse", "Authorized_WaitingForSecurityResponse", or "Authorized_WaitingForJupiterOTAResponse"
    private PendingCommand pendingCommand;

    // When we are waiting for a response to a PendingCommand, we start a timer.  If the timer reaches 0 before we get a response, pendingCommand fails with a timeout error
    private Runnable responseTimeout;

    // A queue of commands that are waiting their turn to be transmitted
    // Items are usually added to the end of this array and popped off the front of the array
    private final ArrayList<PendingCommand> transmitQueue = new ArrayList<>();


    //region Constructor
    public AugustBluetoothConnection(ServiceUUID serviceUUID) {
        this.serviceUUID = serviceUUID;
        // The listener set is still empty here, so no listener ever hears this first transition
        // out of Disabled.
        setState(State.Authorizing_ReadyToSend);
        // From here on, manager state changes reach onBluetoothManagerStateChanged. The manager's
        // Connected_Authorized state is what moves this connection to Authorized_ReadyToSend.
        AugustBluetoothManager.getInstance().addListener(this);
    }
    //endregion


    public State getState() {
        // Read without taking the monitor, so the value can change right after it is returned.
        return state;
    }


    //region setState and listeners
    private synchronized void setState(State state) {
        if (this.state.equals(state)) {
            // Should should only use if-state-changed behavior on the outside of this class
            // This whole codebase CAN handle duplicate states, but it gets a little dicey sometimes - so we'll just reject them here
            return;
        }

        State oldState = this.state;
        LOG.debug("Changing Connection state from {} to {}", oldState, state);
        this.state = state;

        for (Listener listener : listeners) {
            // Listener calls are posted to the main thread, so they run after this method returns
            // and outside the monitor. Each posted call captures its own old and new state, even
            // if the state moves again before it runs.
            ThreadUtil.runLaterOnMainThread(() -> {
                listener.onConnectionStateChanged(oldState, state);
            });
        }
    }

    /**
     * The set is iterated under this same monitor when notifying, so changes must take it too to
     * avoid a ConcurrentModificationException.
     */
    public synchronized void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }
    //endregion


    //region Getters
    /**
     * Find out which keys are on this connection.  If we haven't gotten to the point of authorizing yet,
     * then we return 'None'
     */
    public synchronized AugustEncryption.PermissionLevel getPermissionLevel() {
        // Only these four states report the encryption's level. Every other state, including both
        // authorizing states, reports None.
        switch (state) {
            case Authorized_ReadyToSend:
            case Authorized_WaitingForDataResponse:
            case Authorized_WaitingForSecurityResponse:
            case Authorized_WaitingForJupiterOTAResponse:
                return encryption.getPermissionLevel();
        }

        return AugustEncryption.PermissionLevel.None;
    }
    //endregion


    //region Transmitting
    public long getDurationSinceLastTransmit() {
        // Measured from the last successful write, or from construction if nothing has been
        // written yet.
        return System.currentTimeMillis() - timeOfLastTransmit;
    }

    /**
     * Publicly visible method for sending a request over Bluetooth.
     * The packet will wait in a queue if we're already waiting for a response to another meta-command.
     */
    public synchronized  void enqueueCommand(PendingCommand pendingCommand, boolean sendImmediately) throws BluetoothException {
        // Ready states transmit at once and waiting states queue the command. Disabled and
        // Disconnecting throw, so nothing is queued once the connection is dead or closing.
        switch (state) {
            case Authorized_ReadyToSend:
            case Authorizing_ReadyToSend:
                sendCommand(pendingCommand);
                break;

            case Authorized_WaitingForDataResponse:
            case Authorized_WaitingForSecurityResponse:
            case Authorized_WaitingForJupiterOTAResponse:
            case Authorizing_WaitingForResponse:
                if (sendImmediately) {
                    // Inserting at index 0 makes this the next command popped. If two commands are
                    // sent with sendImmediately while a reply is pending, the later one goes out
                    // first.
                    transmitQueue.add(0, pendingCommand);
                    LOG.info("Added command {} to the front of the queue.  Queue size = {}", pendingCommand, transmitQueue.size());
                } else {
                    transmitQueue.add(pendingCommand);
                    LOG.info("Added command {} to the end of the transmit queue.  Queue size = {}", pendingCommand, transmitQueue.size());
                }
                break;

            default:
                throw new BluetoothConnectionException("Can't send command when in state %s", state);
        }
    }

    /**
     * Convenience method
     */
    public synchronized PendingCommand enqueueCommand(String command, byte[] txPacket, TransmitChannel txChannel, boolean sendImmediately, ResponseWatcher responseWatcher, ResponseCallback responseCallback) throws BluetoothException {
        // The returned command can be passed to cancelCommand.
        PendingCommand pendingCommand = new PendingCommand(command, txPacket, txChannel, responseWatcher, responseCallback);
        enqueueCommand(pendingCommand, sendImmediately);
        return pendingCommand;
    }

    /**
     * Convenience method
     */
    public synchronized PendingCommand enqueueCommand(String command, ByteBuffer txPacket, TransmitChannel txChannel, boolean sendImmediately, ResponseWatcher responseWatcher, ResponseCallback responseCallback) throws BluetoothException {
        PendingCommand pendingCommand = new PendingCommand(command, txPacket, txChannel, responseWatcher, responseCallback);
        enqueueCommand(pendingCommand, sendImmediately);
        return pendingCommand;
    }

    /**
     * Convenience method
     */
    public synchronized PendingCommand enqueueCommand(String command, byte[] txPacket, TransmitChannel txChannel, boolean sendImmediately, ResponseCallback responseCallback) throws BluetoothException {
        PendingCommand pendingCommand = new PendingCommand(command, txPacket, txChannel, responseCallback);
        enqueueCommand(pendingCommand, sendImmediately);
        return pendingCommand;
    }

    /**
     * Convenience method
     */
    public synchronized PendingCommand enqueueCommand(String command, ByteBuffer txPacket, TransmitChannel txChannel, boolean sendImmediately, ResponseCallback responseCallback) throws BluetoothException {
        PendingCommand pendingCommand = new PendingCommand(command, txPacket, txChannel, responseCallback);
        enqueueCommand(pendingCommand, sendImmediately);
        return pendingCommand;
    }

    /**
     * Convenience method
     */
    public JSONObject enqueueCommandAndWait(String command, byte[] txPacket, TransmitChannel txChannel, boolean sendImmediately, ResponseWatcher responseWatcher) throws BluetoothException, InterruptedException {
        // This method is not synchronized, so the caller blocks on the latch without holding this
        // object's monitor. Response handling and the timeout both need that monitor.
        CountDownLatch gotResponseLatch = new CountDownLatch(1);

        // The callback may run on another thread. Both fields are written before countDown, so
        // they are visible to the waiting thread once await returns, with no extra locking.
        class ResponseCallbackSynchronous implements ResponseCallback {
            public JSONObject json;
            public BluetoothException exception;

            @Override
            public void onResponse(JSONObject json, BluetoothException exception) {
                this.json = json;
                this.exception = exception;
                gotResponseLatch.countDown();
            }
        }

        ResponseCallbackSynchronous responseCallback = new ResponseCallbackSynchronous();

        PendingCommand pendingCommand = new PendingCommand(command, txPacket, txChannel, responseWatcher, responseCallback);

        // If enqueueing throws, the exception reaches the caller before any wait starts.
        enqueueCommand(pendingCommand, sendImmediately);

        try {
            // This will block the thread until onResponse is called on the responseCallback

            gotResponseLatch.await();

            // If an exception was thrown, throw it now
            if (responseCallback.exception != null) {
                // The callback sets the exception or the result, and an exception is rethrown to
                // the waiting caller.
                throw responseCallback.exception;
            }

            // This object will be non-null if no exception occurred
            return responseCallback.json;
        } catch (InterruptedException e) {
            // On interrupt, the command is cancelled before the InterruptedException is rethrown.
            // A late reply is then ignored, or the queued entry is removed.
            LOG.info("Interrupted while waiting for response to command {}", pendingCommand.command);

            // Cancel the command
            cancelCommand(pendingCommand);

            // Re-throw
            throw e;
        }
    }

    /**
     * Convenience method.
     *
     * Blocks the current thread until a response comes back
     */
    public JSONObject enqueueCommandAndWait(String command, byte[] txPacket, TransmitChannel txChannel, boolean sendImmediately) throws BluetoothException, InterruptedException {
        // Defaults to a ResponseWatcher.OneResponse built from the command name.
        return enqueueCommandAndWait(command, txPacket, txChannel, sendImmediately, new ResponseWatcher.OneResponse(command));
    }

    /**
     * Convenience method
     */
    public JSONObject enqueueCommandAndWait(String command, ByteBuffer txPacket, TransmitChannel txChannel, boolean sendImmediately, ResponseWatcher responseWatcher) throws BluetoothException, InterruptedException {
        // The ByteBuffer is turned into an array with Data.extractBytes.
        return enqueueCommandAndWait(command, Data.extractBytes(txPacket), txChannel, sendImmediately, responseWatcher);
    }

    /**
     * Convenience method.
     *
     * Blocks the current thread until a response comes back
     */
    public JSONObject enqueueCommandAndWait(String command, ByteBuffer txPacket, TransmitChannel txChannel, boolean sendImmediately) throws BluetoothException, InterruptedException {
        return enqueueCommandAndWait(command, Data.extractBytes(txPacket), txChannel, sendImmediately, new ResponseWatcher.OneResponse(command));
    }

    /**
     * Cancels a pending command.
     *
     * If the command has already been transmitted, its response will be ignored.  Otherwise it is removed
     * from the transmit queue.
     */
    public synchronized void cancelCommand(PendingCommand pendingCommand) {
        LOG.info("Cancelling pendingCommand {}", pendingCommand);

        switch (state) {
            case Authorizing_WaitingForResponse:
            case Authorized_WaitingForDataResponse:
            case Authorized_WaitingForSecurityResponse:
            case Authorized_WaitingForJupiterOTAResponse:
                // Compared by identity. Cancelling the active command puts the state back to
                // ready, and once authorized it sends the next queued command.
                if (this.pendingCommand == pendingCommand) {
                    // Hmm, this command is the active command.  It has already been transmitted, so
                    // all we can do is ignore the response.

                    LOG.debug("PendingCommand {} is the active command - it has already been transmitted.  We'll ignore the response", pendingCommand);

                    ThreadUtil.cancel(responseTimeout);
                    this.pendingCommand = null;

                    if (state == State.Authorizing_WaitingForResponse) {
                        setState(State.Authorizing_ReadyToSend);
                    } else {
                        setState(State.Authorized_ReadyToSend);
                        sendNextCommandFromQueue();
                    }

                    // Nothing else to do
                    return;
                }
                break;
        }

        // The command was probably waiting in the transmitQueue.  Remove it
        boolean didRemoveSuccessfully = transmitQueue.remove(pendingCommand);

        if (didRemoveSuccessfully) {
            LOG.debug("PendingCommand {} was removed from the transmit queue", pendingCommand);
        } else {
            LOG.warn("Could not cancel pendingCommand {}.  There is no record of this pendingCommand. Perhaps its response has already been received and processed?", pendingCommand);
        }
    }

    /**
     * When we receive the packet that we are waiting for, we "finish" the command.
     *
     * We return the JSONObject that we received to the caller so that they can process it.
     */
    private void finishPendingCommand(JSONObject data, BluetoothException exception) {
        // Not synchronized itself; every caller already holds the monitor. Precondition:
        // pendingCommand is non-null.
        if (exception == null) {
            LOG.info("Finishing pending command '{}'", pendingCommand);
        } else {
            LOG.warn("Finishing pending command '{}' with exception", pendingCommand, exception);
        }

        // The field is cleared before the callback runs. A cancelCommand made from inside the
        // callback therefore no longer treats this command as the active one.
        PendingCommand pendingCommandFinishing = pendingCommand; // Keep a reference to pass to the callback after clearing the field
        ThreadUtil.cancel(responseTimeout);
        pendingCommand = null;

        if (pendingCommandFinishing.responseCallback != null) {
            // The callback runs on the calling thread while the monitor is held. It must not block
            // waiting on another thread that needs this connection.
            pendingCommandFinishing.responseCallback.onResponse(data, exception);
        } else {
            // This is not an error condition - the caller chose not to pass a callback
            LOG.info("No response callback for command {}", pendingCommandFinishing);
        }
    }

    /**
     * This method is called in only two cases:
     *
     * First, enqueueCommand() is the function that external callers use to send a packet or add it to the transmitQueue for later transmission.
     *
     * Second, sendNextCommandFromQueue() is the inner method that pops the next command from the queue and sends it
     */
    private synchronized void sendCommand(PendingCommand pendingCommand) throws BluetoothException {
        byte[] encryptedTxPacket = null;

        LOG.info("Sending command {} with packet {} on channel {}", pendingCommand.command, Data.bytesToHex(pendingCommand.txPacket), pendingCommand.txChannel);

        // If we're authorized, then we need to encrypt the packet before sending it
        switch (state) {
            // Each channel uses its own cipher. Jupiter OTA bytes go out unchanged.
            case Authorized_ReadyToSend:
                // Encrypt the packet depending on which channel we're transmitting on
                switch (pendingCommand.txChannel) {
                    case DATA_CHANNEL:
                        encryptedTxPacket = encryption.encryptDataPacket(pendingCommand.txPacket);
                        break;
                    case SECURITY_CHANNEL:
                        encryptedTxPacket = encryption.encryptSecurityPacket(pendingCommand.txPacket);
                        break;
                    case JUPITER_OTA_COMMAND_CHANNEL:
                        // Fall through
                    case JUPITER_OTA_DATA_CHANNEL:
                        // This is a Jupiter OTA packet. It is sent unencrypted
                        encryptedTxPacket = pendingCommand.txPacket;
                        break;
                    default:
                        throw new BluetoothMessagingException("Unexpected channel %s when trying to send command %s", pendingCommand.txChannel, pendingCommand.command);
            }
                break;

            // Before authorization, every channel is sent in the clear.
            case Authorizing_ReadyToSend:
                // Don't encrypt the packet - we aren't authorized yet
                encryptedTxPacket = pendingCommand.txPacket;
                break;

            default:
                // Any other state throws before anything is timed or written.
                throw new BluetoothMessagingException("Unhandled state %s inside sendCommand", state);
        }

        // Start a timer to go off if we don't receive a response to this packet in a reasonable amount of time
        if (!pendingCommand.responseWatcher.isFinished()) {
            // Inside this lambda the bare name pendingCommand is the method parameter captured at
            // send time, while this.pendingCommand is whatever command is active when the timer
            // fires. The check below depends on telling them apart, so renaming either one changes
            // which command gets timed out.
            responseTimeout = () -> {
                synchronized (this) {
                    switch (state) {
                        case Authorized_WaitingForDataResponse:
                        case Authorized_WaitingForSecurityResponse:
                        case Authorized_WaitingForJupiterOTAResponse:
                        case Authorizing_WaitingForResponse:
                            // Compared by identity, so a late timer for a cancelled or already
                            // finished command cannot fail the command that is active now.
                            if (pendingCommand != this.pendingCommand) {
                                // This timeout has expired, but the PendingCommand doing the timing-out is not this.pendingCommand
                                // It's possible that we cancelled the command, and now have moved onto pending some other command
                                // Thus we just ignore the timeout and don't touch this.pendingCommand, because it is not our business anymore.
                                LOG.warn("Timeout for {} occurred while this.pendingCommand = {}. This timeout will be ignored", pendingCommand, this.pendingCommand);
                                return;
                            }

                            LOG.warn("This is the expected condition. Fall through to execute the timeout code below");
                            LOG.error("Timeout while waiting for response to {}", pendingCommand);

                            // The callback runs while the state is still a waiting state. The
                            // state is reset and the queue drained only afterwards.
                            finishPendingCommand(null, new BluetoothTimeoutException("No response received after %d ms", pendingCommand.timeoutMs));

                            // Switch back to the "ready" state
                            switch (state) {
                                case Authorized_WaitingForDataResponse:
                                case Authorized_WaitingForSecurityResponse:
                                case Authorized_WaitingForJupiterOTAResponse:
                                    setState(State.Authorized_ReadyToSend);
                                    break;

                                case Authorizing_WaitingForResponse:
                                    setState(State.Authorizing_ReadyToSend);
                                    break;

                                default:
                                    LOG.error("Unhandled state {} inside responseTimeout", state);
                            }

                            sendNextCommandFromQueue();
                            break;

                        default:
                            // The responseTimeout should've been cancelled, so if we get here we have to assume it was cancelled but its callback simple didn't happen before it was cancelled
                            LOG.warn("ResponseTimeout for {} in state {} means that state changed before timeout could be cancelled", pendingCommand, state);
                    }
                }
            };

            // The timer fires on the main thread after timeoutMs and takes the monitor before
            // touching any field.
            ThreadUtil.runLaterOnMainThread(responseTimeout, pendingCommand.timeoutMs);
        } else {
            // We don't expect a response packet - we can move on to the next command immediately
            responseTimeout = null;
            LOG.debug("There is no expected response for command {}.  No need for a timeout", pendingCommand);
        }

        // Send the packet over the relevant characteristic UUID
        try {
            ServiceUUID.ServicePair servicePair;
            // DATA goes out on WRITE and SECURITY on SECURE_WRITE. The two Jupiter OTA channels
            // each use their own characteristic.
            switch (pendingCommand.txChannel) {
                case DATA_CHANNEL:
                    servicePair = serviceUUID.getService(ServiceUUID.ServiceType.WRITE);
                    break;
                case SECURITY_CHANNEL:
                    servicePair = serviceUUID.getService(ServiceUUID.ServiceType.SECURE_WRITE);
                    break;
                case JUPITER_OTA_DATA_CHANNEL:
                    servicePair = serviceUUID.getService(ServiceUUID.ServiceType.OTA_DATA);
                    break;
                case JUPITER_OTA_COMMAND_CHANNEL:
                    servicePair = serviceUUID.getService(ServiceUUID.ServiceType.OTA_COMM);
                    break;
                default:
                    throw new BluetoothMessagingException("Unrecognized PendingCommand.txChannel %s inside sendCommand", pendingCommand.txChannel);
            }

            // If the write throws, the timer is cancelled and the exception propagates before
            // this.pendingCommand is set or the state changes. The connection stays in its ready
            // state.
            transmitBytes(encryptedTxPacket, servicePair);
        } catch (BluetoothException e) {
            // Failed to send the packet for some reason - cancel the timer
            if (this.responseTimeout != null) {
                ThreadUtil.cancel(this.responseTimeout);
            }

            throw e;
        }

        // The packet was just transmitted, so we are now waiting for a response
        this.pendingCommand = pendingCommand;
        switch (state) {
            case Authorized_ReadyToSend:
                // todo: accommodate the case where we're expecting two responses on two different channels
                if (!pendingCommand.responseWatcher.isFinished()) {
                    switch (pendingCommand.txChannel) {
                        case DATA_CHANNEL:
                            setState(State.Authorized_WaitingForDataResponse);
                            break;
                        case SECURITY_CHANNEL:
                            setState(State.Authorized_WaitingForSecurityResponse);
                            break;

                        case JUPITER_OTA_DATA_CHANNEL:
                            // Fall through
                        case JUPITER_OTA_COMMAND_CHANNEL:
                            setState(State.Authorized_WaitingForJupiterOTAResponse);
                            break;

                        default:
                            throw new BluetoothMessagingException("Unrecognized transmit channel {} inside sendCommand", pendingCommand.txChannel);
                    }
                } else {
                    // Only a NoResponse watcher drains the queue right away. Any other
                    // already-finished watcher leaves queued commands waiting.
                    if (pendingCommand.responseWatcher != null && pendingCommand.responseWatcher instanceof ResponseWatcher.NoResponse) {
                        // No response is expected for this command, so move on to the queued commands
                        sendNextCommandFromQueue();
                    }
                }
                break;

            case Authorizing_ReadyToSend:
                // While authorizing, a command that expects no reply leaves the state at
                // Authorizing_ReadyToSend, and nothing is taken from the queue.
                if (!pendingCommand.responseWatcher.isFinished()) {
                    setState(State.Authorizing_WaitingForResponse);
                }
                break;

            default:
                LOG.error("Unhandled state {} inside sendCommand", state);
        }
    }


    /**
     * A wrapper around AugustBluetoothManager.writeCharacteristic
     */
    private synchronized void transmitBytes(byte[] payload, ServiceUUID.ServicePair servicePair) throws BluetoothConnectionException {
        AugustBluetoothManager.getInstance().writeCharacteristic(servicePair, payload);

        LOG.debug("Started to transmit packet {}", Data.bytesToHex(payload));

        // Updated only after writeCharacteristic returns without throwing.
        timeOfLastTransmit = System.currentTimeMillis();
    }

    /**
     * If there are any pending commands waiting in the transmit queue, send the first one (i.e., pop it off the front)
     *
     * If an exception occurs while sending the command, we will catch that exception and log it.  It will not
     * be thrown.  Instead, we will attempt to send the command immediately after it, and so on, until one
     * is sent or there are no more commands to attempt sending.
     *
     * This function will not throw any exceptions to the caller.
     */
    private synchronized void sendNextCommandFromQueue() {
        // A command whose send throws has already been removed from the queue; its callback gets
        // the exception and it is dropped. The
        // loop moves to the next one until a send succeeds or the queue is empty.
        while (true) {
            PendingCommand command = null;
            try {
                if (transmitQueue.size() == 0) { // No more commands to send
                    return;
                }

                // Send the next command
                command = transmitQueue.remove(0);
                LOG.info("Popped command {} from the front of the queue.  Queue size = {}", command, transmitQueue.size());
                sendCommand(command);
                // Only one command is sent per call. The rest stay queued until its reply or
                // timeout, or, for a NoResponse command, until its own send pops the next.
                return;
            } catch (BluetoothException e) {
                LOG.error("Failed to send command inside sendNextCommandFromQueue.  Will move on to the next command", e);
                if (command != null && command.responseCallback != null) {
                    command.responseCallback.onResponse(null, e);
                }
            }
        }
    }

    /**
     * Tells the lock to disconnect our Bluetooth connection.  If a response to a command is pending,
     * we won't wait around for it.
     */
    protected synchronized void sendDisconnect() throws BluetoothException {
        // The terminate packet is written directly, bypassing the queue and the response timer.
        // Any pending command is left unfinished.
        switch (state) {
            case Authorized_WaitingForDataResponse:
            case Authorized_WaitingForSecurityResponse:
            case Authorized_WaitingForJupiterOTAResponse:
                LOG.warn("sendDisconnect called while a response is still pending for command {}", pendingCommand);
                // Fall through

            case Authorized_ReadyToSend:
            case Disconnecting:
                // The state changes before the packet is built, so if building or writing throws,
                // the connection stays in Disconnecting. Disconnecting is accepted here, so a
                // repeated call sends the terminate again.
                setState(State.Disconnecting);
                LOG.info("Sending Security Terminate command");

                ByteBuffer buffer = AugustLockProtocol.prepareCommandBuffer();
                AugustLockProtocol.validateResult(AugustLockProtocol.augLockCmdSecurityTerminate(buffer));

                // After authorization, the terminate goes through the security cipher.
                byte[] packet = encryption.encryptSecurityPacket(buffer);

                transmitBytes(packet, serviceUUID.getService(ServiceUUID.ServiceType.SECURE_WRITE));
                break;

            case Authorizing_ReadyToSend:
            case Authorizing_WaitingForResponse:
                setState(State.Disconnecting);
                LOG.info("Sending Security Terminate command");

                buffer = AugustLockProtocol.prepareCommandBuffer();
                // Before authorization, a separate terminate command is used and sent unencrypted.
                AugustLockProtocol.validateResult(AugustLockProtocol.augLockCmdSecurityTerminateBeforeAuthorized(buffer));

                packet = Data.extractBytes(buffer);

                transmitBytes(packet, serviceUUID.getService(ServiceUUID.ServiceType.SECURE_WRITE));
                break;

            default:
                LOG.error("Unhandled state {} inside sendDisconnect", state);
        }
    }
    //endregion

    /**
     * This is the function that processes all incoming packets from the lock.  First the packet is decrypted
     * using the correct key, then it's parsed with some C code as a JSONObject.
     */
    public synchronized void onCharacteristicChanged(ServiceUUID.ServicePair characteristicUuid, byte[] data) {
        JSONObject json;

        boolean shouldProceed = true;

        // Ignore all incoming packets if we're not in a state where we expect them
        switch (state) {
            case Disabled:
            case Authorizing_ReadyToSend:
            case Disconnecting:
                LOG.warn("Received packet while in state {}.  This packet will be ignored", state);
                shouldProceed = false; // We're not in a state where we're expecting a packet right now - ignore it
                break;
            case Authorized_ReadyToSend:
                LOG.info("Received packet from the lock while in state {}. This could be manual state change or some other special packet.  Decrypting and parsing it", state);
                break;
            case Authorized_WaitingForDataResponse:
                // Fall through
            case Authorized_WaitingForSecurityResponse:
                // Fall through
            case Authorizing_WaitingForResponse:
                // Fall through
            case Authorized_WaitingForJupiterOTAResponse:
                LOG.info("Received packet from the lock while in state {}. Decrypting and parsing it", state);
                break;
        }

        if (!shouldProceed) {
            return;
        }

        try {
            TransmitChannel channel; // Which Bluetooth characteristic this packet was received on (Read, Secure Read, OTA Data, or OTA Command)
            // The channel comes from the characteristic the packet arrived on. An unknown
            // characteristic throws, and the catch below only logs it.
            if (characteristicUuid.equals(serviceUUID.getService(ServiceUUID.ServiceType.READ))) {
                channel = TransmitChannel.DATA_CHANNEL;
            } else if (characteristicUuid.equals(serviceUUID.getService(ServiceUUID.ServiceType.SECURE_READ))) {
                LOG.info("This packet was received on the Security channel");
                channel = TransmitChannel.SECURITY_CHANNEL;
            } else if (characteristicUuid.equals(serviceUUID.getService(ServiceUUID.ServiceType.OTA_COMM))) {
                channel = TransmitChannel.JUPITER_OTA_COMMAND_CHANNEL;
            } else if (characteristicUuid.equals(serviceUUID.getService(ServiceUUID.ServiceType.OTA_DATA))) {
                channel = TransmitChannel.JUPITER_OTA_DATA_CHANNEL;
            } else {
                throw new BluetoothMessagingException("Unexpected characteristic %s when trying to process incoming packet", characteristicUuid);
            }

            // Jupiter OTA packets are not encrypted - they are parsed by JupiterOtaProtocol
            if (channel == TransmitChannel.JUPITER_OTA_DATA_CHANNEL || channel == TransmitChannel.JUPITER_OTA_COMMAND_CHANNEL) {
                // Parsing OTA replies needs the active command's name.
                json = JupiterOtaProtocol.parseResponsePacket(pendingCommand.command, data);
            } else {
                json = parsePacketToJSON(channel, data);
            }

            // todo: parameterize this by the channel, not the state
            switch (state) {
                case Authorizing_WaitingForResponse:
                    // Data-channel packets have already thrown inside parsePacketToJSON in this
                    // state, because only the security channel is accepted there.
                    pendingCommand.responseWatcher.onPacketReceived(json);
                    if (pendingCommand.responseWatcher.isFinished()) {
                        finishPendingCommand(json, null);

                        // The state goes back to Authorizing_ReadyToSend, not Authorized. The move
                        // to Authorized_ReadyToSend comes from the manager's Connected_Authorized
                        // state, and the queue is not drained here.
                        setState(State.Authorizing_ReadyToSend);
                    }
                    // Otherwise we just keep waiting for a response
                    break;

                case Authorized_ReadyToSend:
                    // This is a manual state change that doesn't require any processing and it is safe to ignore.
                    break;

                case Authorized_WaitingForDataResponse:
                    if (channel == TransmitChannel.DATA_CHANNEL) {
                        // In order for this packet to be considered, it has to be a response packet or an ack packet
                        String magic = json.getJSONObject("header").getString("magic");

                        // Any other magic value is ignored for the pending command but is still
                        // passed to listeners.
                        if (magic.equals("Response") || magic.equals("Acknowledge")) {
                            pendingCommand.responseWatcher.onPacketReceived(json);
                            if (pendingCommand.responseWatcher.isFinished()) {
                                finishPendingCommand(json, null);

                                // Order matters here. finishPendingCommand runs the callback on
                                // this thread while the state is still a waiting state, so a
                                // command enqueued from inside the callback goes into the queue
                                // instead of being sent at once. Setting the ready state and then
                                // draining the queue sends it next.
                                setState(State.Authorized_ReadyToSend);
                                sendNextCommandFromQueue();
                            } else {
                                // This isn't the packet we're looking for
                                LOG.info("This is not the response that we are waiting for.  pendingCommand = {}", pendingCommand.command);
                            }
                        } else {
                            LOG.warn("AugustBluetoothConnection doesn't know how to handle incoming packet with magic {}.  Ignoring it.", magic);
                        }
                    } else {
                        LOG.warn("Packet received on channel {} is irrelevant to the pending command {}", channel, pendingCommand);
                    }
                    break;

                case Authorized_WaitingForSecurityResponse:
                    if (channel == TransmitChannel.SECURITY_CHANNEL) {
                        pendingCommand.responseWatcher.onPacketReceived(json);
                        if (pendingCommand.responseWatcher.isFinished()) {
                            finishPendingCommand(json, null);

                            setState(State.Authorized_ReadyToSend);
                            sendNextCommandFromQueue();
                        } else {
                            // This isn't the packet we're looking for
                        }
                    } else {
                        LOG.warn("Packet received on channel {} is irrelevant to the pending command {}", channel, pendingCommand);
                    }
                    break;

                case Authorized_WaitingForJupiterOTAResponse:
                    switch (channel) {
                        case JUPITER_OTA_DATA_CHANNEL:
                            // Fall through
                        case JUPITER_OTA_COMMAND_CHANNEL:
                            pendingCommand.responseWatcher.onPacketReceived(json);
                            if (pendingCommand.responseWatcher.isFinished()) {
                                finishPendingCommand(json, null);

                                setState(State.Authorized_ReadyToSend);
                                sendNextCommandFromQueue();
                            } else {
                                // This isn't the packet we're looking for
                            }
                            break;

                        default:
                            LOG.error("AugustBluetoothConnection doesn't know how to handle incoming Jupiter OTA packet.  Ignoring it.");
                    }
                    break;

                case Disabled:
                    // Fall through
                case Disconnecting:
                    // Fall through
                case Authorizing_ReadyToSend:
                    // Fall through
                default:
                    throw new BluetoothException("Unhandled state {} inside onCharacteristicChanged", state);
            }

            // Even if the packet isn't relevant, notify the listeners about what we've received
            for (Listener listener : listeners) {
                JSONObject finalJson = json; // Need to declare this as a final variable to pass it to the inner scope
                ThreadUtil.runLaterOnMainThread(() -> {
                    listener.onReceivedPacket(finalJson);
                });
            }
        } catch (Exception e) {
            // Only a messaging error during authorization fails the pending command, and the state
            // stays Authorizing_WaitingForResponse. Any other error is logged, and the pending
            // command keeps waiting for its reply or timeout.
            if (e instanceof BluetoothMessagingException && state.equals(State.Authorizing_WaitingForResponse)) {
                finishPendingCommand(null, (BluetoothMessagingException)e);
            } else {
                LOG.error("Failed to process incoming packet.  This packet will be ignored", e);
            }
        }
    }

    public synchronized void onCharacteristicWrite() {

    }


    //region On BluetoothManager state changed
    /**
     * When the BluetoothManager state changes, we need to react accordingly
     */
    @Override
    public synchronized void onBluetoothManagerStateChanged(AugustBluetoothManager.State oldState, AugustBluetoothManager.State newState) {
        BluetoothConnectionException exception;

        switch (newState) {
            case Uninitialized:
            case BluetoothDisabled:
            case Idle_BluetoothEnabled:
            case Scanning_AllLocks:
            case Scanning_AllKeypads:
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
            case Connecting:
                // The connection has been dropped - this BluetoothConnection is dead
                AugustBluetoothManager.getInstance().removeListener(this);
                // The state becomes Disabled before the pending and queued commands are failed.
                // Any callback that tries to enqueue a follow-up command therefore gets a
                // BluetoothConnectionException instead of transmitting on a dropped link.
                setState(State.Disabled);

                // One exception instance is shared by every command failed below.
                exception = new BluetoothConnectionException("Timeout because connection was dropped");

                if (pendingCommand != null) {
                    finishPendingCommand(null, exception);
                }

                while (transmitQueue.isEmpty() == false) {
                    // finishPendingCommand only works on the field, so each queued command is
                    // moved into pendingCommand in turn. Callbacks fire in queue order, and the
                    // field is null when the loop ends.
                    pendingCommand = transmitQueue.remove(0);
                    finishPendingCommand(null, exception);
                }
                break;

            case Connected_StartingInitializationTask:
            case Connected_ReadingDeviceInfo:
            case Connected_Subscribing:
            case Connected_Authorizing:
                // The BluetoothConnection is not ready for commands yet
                break;

            case Connected_Authorized:
                // The BluetoothConnection is connected AND we are authorized
                switch (state) {
                    // While a data or security reply is pending, the state is left alone so the
                    // wait and its timer continue.
                    case Authorized_WaitingForDataResponse:
                        // Fall through
                    case Authorized_WaitingForSecurityResponse:
                        // A response is still pending - don't change the state
                        break;
                    default:
                        // The device is connected and the handshaking is complete!  We can now send data commands
                        setState(State.Authorized_ReadyToSend);
                        sendNextCommandFromQueue();
                        break;
                }
                break;

            case Disconnecting:
                // The device is disconnecting
                if (this.state == State.Disabled) {
                    // We're already Disabled, so we don't care when BluetoothManager is finishing it's disconnection
                    LOG.debug("BluetoothConnection is already in state Disabled when BluetoothManager is changing from {} to {}", oldState, newState);
                } else {
                    // In Disconnecting, enqueueCommand throws and incoming packets are dropped.
                    setState(State.Disconnecting);
                }
                break;

            default:
                LOG.warn("AugustBluetoothConnection doesn't know what to do in AugustBluetoothManager.State = {}", newState);
                break;
        }
    }

    //endregion

    private JSONObject parsePacketToJSON(TransmitChannel channel, byte[] data) throws JSONException, BluetoothMessagingException {
        switch (channel) {
            case DATA_CHANNEL:
            case SECURITY_CHANNEL:
                break;
            case JUPITER_OTA_COMMAND_CHANNEL:
                // Fall through
            case JUPITER_OTA_DATA_CHANNEL:
                throw new BluetoothMessagingException("Unsupported transmit channel %s inside parsePacketToJson", channel);
            default:
                throw new BluetoothMessagingException("Unrecognized transmit channel %s inside parsePacketToJson", channel);
        }

        String decryptedDataString;

        // Decrypt the packet using the cipher for the channel it was received on
        byte[] decryptedData;
        switch (channel) {
            case DATA_CHANNEL:
                decryptedData = encryption.decryptDataPacket(data);
                break;
            case SECURITY_CHANNEL:
                // Without local ciphers, the result holds only a "hexBytes" key and has no
                // "header".
                if (encryption.hasCiphers()) {
                    decryptedData = encryption.decryptSecurityPacket(data);
                } else {
                    // We're using an online key, so we don't have the cipher locally and can't decrypt
                    LOG.debug("We're using an online key, so we can't decrypt the packet locally");

                    // Return the raw hex bytes, so that some later module can work with it
                    JSONObject json = new JSONObject();
                    json.put("hexBytes", Data.bytesToHex(data));
                    return json;
                }
                break;
            default:
                throw new BluetoothMessagingException("Unrecognized transmit channel %s inside parsePacketToJson", channel);
        }

        ByteBuffer decryptedDataBuffer = ByteBuffer.allocateDirect(decryptedData.length);
        decryptedDataBuffer.put(decryptedData);

        // This is a fixed 512-byte output buffer for the parser. Its position stays 0, so the get
        // below copies all 512 bytes.
        ByteBuffer result = ByteBuffer.allocateDirect(512);

        byte resultCode;
        switch (state) {
            case Authorized_ReadyToSend:
            case Authorized_WaitingForDataResponse:
            case Authorized_WaitingForSecurityResponse:
                switch (channel) {
                    case DATA_CHANNEL:
                        LOG.debug("Parsing incoming packet using parseResponsePacket");
                        resultCode = AugustLockProtocol.parseResponsePacket(decryptedDataBuffer, result);
                        break;
                    case SECURITY_CHANNEL:
                        LOG.debug("Parsing incoming packet using parseSecurityResponsePacket");
                        resultCode = AugustLockProtocol.parseSecurityResponsePacket(decryptedDataBuffer, result);
                        break;
                    case JUPITER_OTA_COMMAND_CHANNEL:
                        // Fall through
                    case JUPITER_OTA_DATA_CHANNEL:
                        throw new BluetoothMessagingException("Jupiter OTA packets do not need to be decrypted");
                    default:
                        throw new BluetoothMessagingException("Unrecognized transmit channel %s inside parsePacketToJson", channel);
                }
                break;
            case Authorizing_WaitingForResponse:
                // During authorization, only the security channel is accepted.
                if (channel != TransmitChannel.SECURITY_CHANNEL) {
                    throw new BluetoothMessagingException("While in state %s, we shouldn't be receiving updates on channel %s", state, channel);
                }
                LOG.debug("Parsing incoming packet using parseSecurityResponsePacket");
                resultCode = AugustLockProtocol.parseSecurityResponsePacket(decryptedDataBuffer, result);
                break;
            default:
                throw new BluetoothMessagingException("Can't parse incoming packet when in state {}", state);
        }

        // The result code is checked before the output buffer is read.
        AugustLockProtocol.validateResult(resultCode);

        byte[] resultBytesArray = new byte[512];
        result.get(resultBytesArray);

        // The result is a null-terminated string; use the whole buffer if no terminator is found
        int decryptedDataLength = 512;
        for (int i = 0; i < 512; i++) {
            if (resultBytesArray[i] == 0) {
                decryptedDataLength = i;
                break;
            }
        }

        byte[] slicedDecryptedData = Arrays.copyOfRange(resultBytesArray, 0, decryptedDataLength);
        decryptedDataString = new String(slicedDecryptedData, StandardCharsets.UTF_8);
        LOG.info("Packet received from lock = {}", decryptedDataString);

        // Text that is not a JSON object throws JSONException, which onCharacteristicChanged
        // catches and logs.
        return new JSONObject(decryptedDataString);
    }
}
