/*
 * Runs one side of a two-device serial link over JSR-82. In server mode it makes the device
 * discoverable and accepts one connection. In client mode it runs an inquiry, lists the devices it
 * keeps, and after connectDevice picks one, searches it for the service UUID and opens the
 * returned URL. The constructor starts a worker thread that acts on the flags startPending,
 * discoveryPending and streamsPending, while the platform's discovery callbacks set state and
 * streamsPending. The numeric state and statusText are read by the UI, and state 12, set on every
 * failure path, ends the loop through close(). A Reader thread routes each fixed-size incoming
 * packet by its first byte.
 */
package unnamed;

import app.GameMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Bluetooth communication manager using JSR-82 (javax.bluetooth).
 *
 * <p>
 * Implements both server and client roles for Bluetooth SPP (Serial Port Profile)
 * communication. In server mode, waits for an incoming connection; in client mode,
 * discovers remote devices and connects to one.
 *
 * <p>
 * A background thread ({@link #run()}) starts the server or the inquiry and opens
 * the streams; the discovery callbacks advance the state as well. Messages are
 * exchanged via a simple byte-array protocol written to/read from the
 * connection's I/O streams.
 */
public final class BluetoothLink implements Runnable, DiscoveryListener {
    /**
     * Hex string of the service UUID; it goes into the server URL and, parsed as a long-form UUID,
     * into the client's service search, so both peers must use the same value.
     */
    public String uuid;
    /**
     * Status line shared by all instances; each step overwrites it with one of the messages
     * entries.
     */
    public static String statusText = "";
    /**
     * Lines of /bt.txt wrapped with no width limit; entries 0 to 8 are used as successive status
     * texts.
     */
    private String[] messages;
    /**
     * Built in inquiryCompleted in the same order as devices, so deviceNames[i] names the device
     * that connectDevice(i) targets.
     */
    public String[] deviceNames;

    /**
     * Progress code written at each step: 0 inquiring, 1 inquiry done, 2 server starting, 3
     * accepted, 4 service search, 5 service found, 6 streams open, 10 devices found, 11 none
     * found, 12 failure.
     */
    public int state;
    public int deviceCount;
    public boolean serverMode;
    public boolean clientMode;

    /**
     * Set only in server mode and cleared by the worker loop before startServer runs, so the
     * server starts once.
     */
    private boolean startPending;
    public boolean running;
    private boolean discoveryPending;
    private boolean streamsPending;

    /**
     * Set by the Reader when a type-2 packet arrives and cleared by sendPendingAck.
     */
    public boolean ackPending;
    private Thread thread;
    private StreamConnection connection;
    private LocalDevice localDevice;
    private InputStream inputStream;
    private OutputStream outputStream;
    private StreamConnectionNotifier serverNotifier;
    /**
     * readBuffer and lastPacket have the same length, fixed by the constructor's bufferSize; every
     * read fills readBuffer completely.
     */
    private byte[] readBuffer;
    private byte[] lastPacket;
    /**
     * RemoteDevice objects accepted by deviceDiscovered, kept in discovery order.
     */
    private Vector devices;
    private Reader reader;

    /** Background thread that reads incoming packets and dispatches them. */
    public final class Reader extends Thread {
        private final BluetoothLink owner;
        private Reader(BluetoothLink link) {
            owner = link;
        }

        /**
         * Blocks until exactly readBuffer.length bytes arrive, so both peers must send packets of
         * that size. An IOException sets state 12 and ends this thread, after which the worker
         * loop stops and closes the link.
         */
        public final void run() {
            while (true) {
                try {
                    PetancaScene.readFully(owner.inputStream, owner.readBuffer, 0, owner.readBuffer.length);
                    switch (owner.readBuffer[0]) {
                        // Type 2 is the handshake packet consumed by sendPendingAck.
                        case 2:
                            owner.ackPending = true;
                            break;
                        // Bytes 1 and 2 go to setPlayerChar. Only the client adopts byte 3 as
                        // fieldIndex, so the field index the server sends is the one both sides
                        // use.
                        case 3:
                            PetancaScene.setPlayerChar(owner.readBuffer[1], owner.readBuffer[2]);
                            if (owner.clientMode) {
                                PetancaScene.fieldIndex = owner.readBuffer[3];
                            }
                            break;
                        // Every other packet type is passed whole to the active scene.
                        default:
                            PetancaScene.scene.receivePacket(owner.readBuffer);
                    }

                    // Keeps a copy of the packet just handled, because readBuffer is overwritten
                    // by the next read.
                    System.arraycopy(owner.readBuffer, 0, owner.lastPacket, 0, owner.lastPacket.length);
                } catch (IOException e) {
                    e.printStackTrace();
                    owner.state = 12;
                    return;
                }

                Thread.yield();
            }
        }
    }

    /**
     * bufferSize fixes the packet length for all reads. If getLocalDevice fails, state is already
     * 12 when the thread starts, so the loop ends on its first pass.
     */
    public BluetoothLink(String uuid, int bufferSize, boolean serverMode) {
        messages = GameCanvas.wrapText("/bt.txt", GameMIDlet.font, 0, null);
        this.uuid = uuid;
        this.startPending = serverMode;
        this.serverMode = serverMode;
        // clientMode is always the opposite of serverMode, and discoveryPending is set with it so
        // a client starts an inquiry on the first loop pass.
        this.clientMode = this.discoveryPending = !this.serverMode;
        devices = new Vector();
        readBuffer = new byte[bufferSize];
        lastPacket = new byte[bufferSize];

        try {
            localDevice = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException e) {
            state = 12;
            e.printStackTrace();
        }

        thread = new Thread(this);
        running = true;
        thread.start();
    }

    /**
     * Polls about once per millisecond, clearing each flag before its step so each request runs
     * once. In server mode startServer blocks in acceptAndOpen, so the loop stalls there until a
     * client connects.
     */
    public final void run() {
        while (running) {
            if (serverMode && startPending) {
                System.out.println("Starting server service");
                startPending = false;
                statusText = messages[0];
                state = 2;

                try {
                    if (startServer()) {
                        streamsPending = true;
                    }
                } catch (Exception e) {
                    state = 12;
                    e.printStackTrace();
                }
            }

            if (clientMode && discoveryPending) {
                discoveryPending = false;
                state = 0;
                statusText = messages[2];

                try {
                    // Only starts the inquiry; results arrive later through deviceDiscovered and
                    // inquiryCompleted.
                    discover();
                } catch (Exception e) {
                    state = 12;
                    e.printStackTrace();
                }
            }

            // Set by a successful startServer or by servicesDiscovered. The Reader is started even
            // if a stream came back null, but state becomes 6 only when both streams exist.
            if (streamsPending) {
                streamsPending = false;

                try {
                    inputStream = connection.openInputStream();
                    outputStream = connection.openOutputStream();
                    if (inputStream != null && outputStream != null) {
                        state = 6;
                    }

                    reader = new Reader(this);
                    reader.start();
                } catch (IOException e) {
                    state = 12;
                    e.printStackTrace();
                }
            }

            // Any path that set 12, including the Reader's, ends the loop here, so close() runs
            // once when the thread exits.
            if (state == 12) {
                running = false;
                statusText = messages[8];
            }

            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }

        close();
    }

    /**
     * Starts a device inquiry (client role).
     */
    private boolean discover() throws BluetoothStateException, IOException {
        localDevice.getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
        return connection != null;
    }

    /**
     * Starts the Bluetooth server and waits for an incoming connection.
     */
    private boolean startServer() throws InterruptedException, BluetoothStateException, IOException {
        // Makes this device findable by the client's GIAC inquiry.
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);

        try {
            // Opening a btspp localhost URL registers the service under uuid; a SecurityException
            // from the platform sets state 12 and returns false.
            serverNotifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + uuid + ";name=darthvader" + ";authorize=false;authenticate=false;encrypt=false");
        } catch (SecurityException e) {
            state = 12;
            return false;
        }

        try {
            // Blocks until a client opens the service.
            connection = serverNotifier.acceptAndOpen();
        } catch (Exception e) {
            state = 12;
            e.printStackTrace();
        }

        if (connection != null) {
            state = 3;
            statusText = messages[1];
        }

        return connection != null;
    }

    /**
     * Initiates a connection to a discovered remote device.
     */
    public final boolean connectDevice(int index) {
        // index must lie in 0 to deviceCount-1. searchServices is asynchronous, so the result is
        // true only if a connection already existed; the connection itself is opened later in
        // servicesDiscovered.
        state = 4;
        statusText = messages[5];
        DiscoveryAgent agent = localDevice.getDiscoveryAgent();
        UUID[] uuids = {new UUID(uuid, false)};

        try {
            agent.searchServices(null, uuids, (RemoteDevice) devices.elementAt(index), this);
        } catch (BluetoothStateException e) {
            state = 12;
            e.printStackTrace();
        }

        return connection != null;
    }

    /**
     * Synchronized with close so a write never overlaps the shutdown; it does nothing until the
     * streams are open, and write errors are only printed.
     */
    public final synchronized void send(byte[] data) {
        if (outputStream == null) {
            return;
        }

        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handshake step called repeatedly. The server sends a type-2 packet on every call; the client
     * sends one back only after receiving the server's. Example: the server's first call sends one
     * and returns false; the client's Reader sets ackPending, so the client's next call replies
     * and returns true; the server's Reader then sets its flag and the server's next call returns
     * true.
     */
    public final boolean sendPendingAck() {
        statusText = messages[0];
        if (serverMode) {
            PetancaScene.packet[0] = 2;
            send(PetancaScene.packet);
        }

        if (ackPending) {
            if (clientMode) {
                PetancaScene.packet[0] = 2;
                send(PetancaScene.packet);
            }

            ackPending = false;
            return true;
        } else {
            return false;
        }
    }

    public final void inquiryCompleted(int discType) {
        state = 1;
        deviceNames = new String[devices.size()];

        for (int index = 0; index < deviceNames.length; ++index) {
            try {
                // On IOException the device's address is used as its name instead.
                deviceNames[index] = ((RemoteDevice) devices.elementAt(index)).getFriendlyName(false);
            } catch (IOException e) {
                e.printStackTrace();
                deviceNames[index] = ((RemoteDevice) devices.elementAt(index)).getBluetoothAddress();
            }
        }

        deviceCount = deviceNames.length;
        // With no devices the state is 11; otherwise it is 10, and for 3 devices the text is
        // messages[3], then " 3 ", then messages[4].
        if (deviceCount == 0) {
            state = 11;
            statusText = messages[7];
        } else {
            state = 10;
            statusText = messages[3] + " " + deviceCount + " " + messages[4];
        }

    }

    /**
     * Callback for discovered remote device.
     */
    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        // Only devices with major class 512 and minor class 4 are offered.
        if (deviceClass.getMajorDeviceClass() == 512 && deviceClass.getMinorDeviceClass() == 4) {
            devices.addElement(device);
        }

    }

    public final void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
        state = 5;
        // Only the first returned record is used, with no authentication or encryption and no
        // master role required.
        String url = servRecord[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

        try {
            connection = (StreamConnection) Connector.open(url);
        } catch (Exception e) {
            state = 12;
            e.printStackTrace();
        }

        if (connection != null) {
            // The streams are opened by the worker thread on its next pass, not in this callback.
            streamsPending = true;
            statusText = messages[6];
        }

    }

    /**
     * Callback for service discovery completion.
     */
    public final void serviceSearchCompleted(int transId, int respCode) {
    }

    /**
     * Closes all streams and the Bluetooth connection.
     */
    public final synchronized void close() {
        // Closes the notifier, connection and streams in that order; an exception skips the
        // remaining closes. Nulling the streams makes later send calls return early.
        System.out.println("Close");

        reader = null;
        thread = null;
        running = false;

        try {
            if (serverNotifier != null) {
                serverNotifier.close();
            }
            if (connection != null) {
                connection.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            // ignored
        }

        inputStream = null;
        outputStream = null;
    }
}
