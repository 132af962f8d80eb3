/*
 * Keeps one shared TCP session with the top-up server and turns its replies into data for the UI.
 * connect opens the socket and starts ResponseReaderThread, which loops readMessage then
 * handleMessage. handleMessage parses each framed reply, replaces the matching public result field
 * and broadcasts an Intent whose receivers read that field from the singleton. Request classes
 * write to the same socket from AsyncTask threads through getSocket. The static login values, set
 * by setConnectionParams before connect, go into every token hashed with TopUpHelper.md5Hex. The
 * static progressDialog is shared with the UI tasks, and the engine dismisses it on failures and
 * unknown replies.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import protocol.MessageBuilder;

public final class TopUpEngine {
    public final static String TAG = "TopUpEngine";
    /**
     * Joined after the server password into the md5Hex tokens for the challenge reply, the
     * requests and TopUpHelper.sendLogout.
     */
    public static String loginId = "";
    public static String loginSecret = "";
    private static int port;
    private static String host = "";
    /**
     * Shared with the activity's AsyncTasks, which dismiss and replace it before each request; the
     * engine dismisses whichever one is current on failure.
     */
    public static ProgressDialog progressDialog;

    private static TopUpEngine instance;

    private Socket socket = null;
    private Context context = null;

    /**
     * Each result field is replaced by a newly built object after its reply is parsed, and stays
     * null until the first such reply arrives.
     */
    public TopUpCountryList countryList = null;
    public TopUpOperatorList operatorList = null;
    public TopUpAmountResult amountResult = null;
    public TopUpStatus dialerTopUpResult = null;
    /**
     * Set from the login challenge and again from the country-list reply; the logout token is
     * built from it.
     */
    public String password = null;
    public ArrayList<TopUpStatus> checkStatusList = null;
    /**
     * Starts true and is cleared to stop the reader loop; connect sets it again before it starts a
     * new reader.
     */
    private boolean connected = true;

    private TopUpEngine() {
    }

    /**
     * The first call creates the singleton and the first dialog. Every call stores the application
     * context, which is used later to send broadcasts.
     */
    public static TopUpEngine getInstance(Context context) {
        if (instance == null) {
            instance = new TopUpEngine();
            progressDialog = new ProgressDialog(context.getApplicationContext());
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Must be called before connect; until then host is empty and port is 0.
     */
    public static void setConnectionParams(int connectPort, String userName, String authCode, String connectHost) {
        loginId = userName;
        loginSecret = authCode;
        host = connectHost;
        port = connectPort;
    }

    /**
     * The Socket constructor blocks until connected, so OperatorLoadTask and AmountLoadTask call
     * this from doInBackground. An IOException is only logged, and callers learn the outcome from
     * isConnected afterwards. connected is set before the reader starts, so its loop condition
     * holds.
     */
    public final void connect() {
        try {
            if (isConnected()) {
                Log.w(TAG, "Already connected.. Doing nothing..");
            } else {
                Log.i(TAG, "Connecting to " + host + " on " + port + "...");
                socket = new Socket(host, port);
                connected = true;
                readerThread = new ResponseReaderThread();
                readerThread.start();
                Log.v(TAG, "Connected");
            }
        } catch (IOException e) {
            Log.e(TAG, "Not Connected");
            e.printStackTrace();
        }
    }

    /**
     * Set by connect and interrupted by disconnect; an interrupt does not unblock a socket read,
     * and closing the socket is what ends one.
     */
    ResponseReaderThread readerThread = null;

    private final class ResponseReaderThread extends Thread {
        public ResponseReaderThread() {
        }

        /**
         * Any exception from reading or parsing ends the session, including EOFException at end of
         * stream and IllegalArgumentException from checkFieldBounds. The loop stops,
         * TopUpHelper.sendLogout is called if the socket is still usable, the socket is closed and
         * the dialog is dismissed. handleMessage runs on this thread, so broadcasts are sent from
         * it.
         */
        @Override
        public final void run() {
            while (connected && isConnected()) {
                try {
                    Log.d(TAG, "waiting");
                    handleMessage(instance.readMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    connected = false;
                    if (isConnected()) {
                        TopUpHelper.sendLogout(socket, loginId, TopUpHelper.md5Hex(password + loginId + loginSecret));
                    }
                    disconnect();
                    progressDialog.dismiss();
                    break;
                }
            }
        }
    }

    /**
     * Clearing connected before closing lets the reader loop stop. If the reader is blocked in
     * read, the close makes it throw, and its own call back into disconnect then finds the socket
     * closed or null and does nothing.
     */
    public final void disconnect() {
        if (socket == null || socket.isClosed()) {
            Log.w(TAG, "Connection already closed.. Nothing to do..");
        } else {
            Log.i(TAG, "Clossing Connection " + host + " on " + port + "...");
            try {
                connected = false;
                readerThread.interrupt();
                socket.close();
                socket = null;
                Log.v(TAG, "Connection Closed");
            } catch (Exception e) {
                Log.e(TAG, "Connection not Closed");
                e.printStackTrace();
            }
        }
    }

    public final Socket getSocket() {
        return socket;
    }

    /**
     * Socket.isConnected stays true after a close, so the closed and shutdown checks are needed to
     * tell whether the socket is usable.
     */
    public final boolean isConnected() {
        if (instance == null || socket == null || socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {
            return false;
        }
        return true;
    }

    // Reads one message: 2-byte type, 2-byte body length, then the body
    public final byte[]  readMessage() throws IOException {
        int messageType;
        int messageLength;

        byte[] typeBytes = new byte[2];
        readFully(typeBytes);

        messageType = MessageBuilder.readShort(0, typeBytes);
        Log.d(TAG, "ReadData: Type : " + messageType);
        byte[] lenBytes = new byte[2];
        readFully(lenBytes);
        messageLength = MessageBuilder.readShort(0, lenBytes);
        // A negative length from readShort is rejected before it can size an array, and the
        // exception ends the reader thread.
        if (messageLength < 0) {
            throw new IOException("Invalid message length: " + messageLength);
        }
        byte[] msgBytes = new byte[messageLength];
        readFully(msgBytes);
        // The header is kept in the returned array so handleMessage can read the type at offset 0
        // and the length at offset 2. For a length field of 10 the result is 14 bytes.
        byte[] messageBytes = new byte[4 + messageLength];
        System.arraycopy(typeBytes, 0, messageBytes, 0, typeBytes.length);
        System.arraycopy(lenBytes, 0, messageBytes, typeBytes.length, lenBytes.length);
        System.arraycopy(msgBytes, 0, messageBytes, typeBytes.length + lenBytes.length, msgBytes.length);
        Log.d(TAG, "ReadData: Returnig : " + messageBytes.length + " bytes");
        return messageBytes;
    }

    /**
     * InputStream.read may return fewer bytes than asked, so this loops until the buffer is full.
     * End of stream throws EOFException, and a zero-length buffer returns at once.
     */
    private void readFully(byte[] buffer) throws IOException {
        int bytesRead = 0;
        while (bytesRead < buffer.length) {
            int read = socket.getInputStream().read(buffer, bytesRead, buffer.length - bytesRead);
            if (read < 0) {
                throw new EOFException("Connection closed while reading message");
            }
            bytesRead += read;
        }
    }

    /**
     * Rejects a field whose length is negative or runs past the message; comparing against
     * message.length - length avoids overflow in offset + length. With a 20-byte message, offset
     * 10 and length 12, 10 > 8, so it throws and the reader thread ends the session.
     */
    private static void checkFieldBounds(byte[] message, int offset, int length) {
        if (length < 0 || offset < 0 || offset > message.length - length) {
            throw new IllegalArgumentException("Field length out of range: " + length);
        }
    }

    /**
     * After its 2-byte type, each reply has a 2-byte value that bounds the attribute loop, then
     * attributes made of a 2-byte id, a 2-byte length and the value. Unknown ids are skipped by
     * advancing offset by their length. Cases that break share the broadcast at the end, while
     * cases that return send their own broadcast or none.
     */
    public final void handleMessage(byte[] message) {
        int offset = 0;
        int messageType = MessageBuilder.readShort(offset, message);
        offset += 2;
        Intent messageIntent = new Intent();
        Log.i(TAG, "Message Type: " + Integer.toHexString(messageType));
        // Assigned in every case that breaks; the other cases return before it is used.
        String action;
        switch (messageType) {
            case 271: { // login challenge
                Log.v(TAG, "processLoginChallengeRequest");
                String challengePassword = "";
                int endMessageIndex = MessageBuilder.readShort(offset, message);
                offset += 2;
                // If field 770 repeats, the last one wins; if it is absent, the reply token is
                // built from an empty password.
                while (offset < endMessageIndex) {
                    int field = MessageBuilder.readShort(offset, message);
                    offset += 2;
                    int len = MessageBuilder.readShort(offset, message);
                    offset += 2;
                    checkFieldBounds(message, offset, len);
                    switch (field) {
                        case 770:
                            challengePassword = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Password received");
                            break;
                    }

                    offset += len;
                }
                // Stored so that later logout tokens use it; a successful reply sends no
                // broadcast.
                password = challengePassword;
                Log.i(TAG, "Login challenge password received");
                String challengeResponse = TopUpHelper.md5Hex(password + loginId + loginSecret);
                Log.v(TAG, "sendLoginChallengeResponse ");
                MessageBuilder messageBuilder = new MessageBuilder(527);
                messageBuilder.init();
                messageBuilder.addStringAttribute(770, challengeResponse);
                try {
                    socket.getOutputStream().write(MessageBuilder.encode(messageBuilder.build()));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "while writing socket closed!!");
                    // The login cannot go on: told as a failed login, as the server's refusal is.
                    progressDialog.dismiss();
                    messageIntent.setAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
                    context.getApplicationContext().sendBroadcast(messageIntent);
                }
                return;
            }
            case 514: // login failed
                // The connection is left open here; only the dialog is dismissed and receivers are
                // told.
                progressDialog.dismiss();
                Log.i(TAG, "Login Failed");
                messageIntent.setAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
                context.getApplicationContext().sendBroadcast(messageIntent);
                Log.i(TAG, "Login Failed broadcast Message Sent");
                return;
            case 522: { // country list
                Log.v(TAG, "processTopupCountryListResponse");
                TopUpCountryList topUpCountryList = new TopUpCountryList();
                int endMessageIndex = MessageBuilder.readShort(offset, message);
                offset += 2;
                action = "com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST";
                while (offset < endMessageIndex) {
                    int field = MessageBuilder.readShort(offset, message);
                    offset += 2;
                    int len = MessageBuilder.readShort(offset, message);
                    offset += 2;
                    checkFieldBounds(message, offset, len);
                    switch (field) {
                        case 770:
                            topUpCountryList.password = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.i(TAG, "Password received");
                            break;

                        // A country attribute holds a 2-byte id followed by the name in the
                        // remaining len - 2 bytes, so with len 8 the name is 6 bytes long.
                        // Countries are appended in message order, the order
                        // OperatorListRequestTask indexes by spinner position.
                        case 775:
                            int id = MessageBuilder.readShort(offset, message);
                            String name = new String(TopUpHelper.copyRange(message, offset + 2, len - 2));
                            Log.i(TAG, "Country id : " + id + " <-> Country Name : " + name);
                            topUpCountryList.countries.add(new TopUpItem(id, name));
                            break;
                    }

                    offset += len;
                }
                // Published only after the whole reply parses, so an exception part way through
                // leaves the previous list in place.
                countryList = topUpCountryList;
                // The engine password is replaced by the country-list one, so later logout tokens
                // use it.
                password = topUpCountryList.password;
                break;
            }

            case 523: { // operator list
                Log.v(TAG, "processTopupOperatorListResponse");
                TopUpOperatorList operatorList = new TopUpOperatorList();
                ArrayList<TopUpItem> operatorTopUps = new ArrayList<TopUpItem>();
                int endMessageIndex = MessageBuilder.readShort(offset, message);
                offset += 2;
                action = "com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST";
                while (offset < endMessageIndex) {
                    int field = MessageBuilder.readShort(offset, message);
                    offset += 2;
                    int len = MessageBuilder.readShort(offset, message);
                    offset += 2;
                    checkFieldBounds(message, offset, len);
                    switch (field) {
                        case 776:
                            operatorList.currency = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Currency : " + operatorList.currency);
                            break;

                        // Each operator attribute opens a new service list and appends it beside
                        // the operator, keeping operators.get(i) paired with
                        // operatorTopUps.get(i). Service attributes 787 go into the most recent
                        // list; any that come before the first operator land in a list that is
                        // never stored.
                        case 772:
                            operatorTopUps = new ArrayList<TopUpItem>();
                            int operatorId = MessageBuilder.readShort(offset, message);
                            String operatorName = new String(TopUpHelper.copyRange(message, offset + 2, len - 2));
                            Log.v(TAG, "Operator Name : " + operatorName);
                            operatorList.operators.add(new TopUpItem(operatorId, operatorName));
                            operatorList.operatorTopUps.add(operatorTopUps);
                            break;

                        case 787:
                            int topUpId = MessageBuilder.readShort(offset, message);
                            String topUpName = new String(TopUpHelper.copyRange(message, offset + 2, len - 2));
                            Log.v(TAG, "TopUp Name : " + topUpName);
                            operatorTopUps.add(new TopUpItem(topUpId, topUpName));
                            break;
                    }

                    offset += len;
                }
                this.operatorList = operatorList;
                break;
            }

            case 524: { // amount to be paid
                Log.v(TAG, "processTopupAmountResponse");
                // Attributes absent from the reply keep the values a new TopUpAmountResult starts
                // with.
                TopUpAmountResult topUpAmt = new TopUpAmountResult();
                int endMessageIndex = MessageBuilder.readShort(offset, message);
                offset += 2;
                action = "com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT";
                while (offset < endMessageIndex) {
                    int field = MessageBuilder.readShort(offset, message);
                    offset += 2;
                    int len = MessageBuilder.readShort(offset, message);
                    offset += 2;
                    checkFieldBounds(message, offset, len);
                    switch (field) {
                        case 774:
                            topUpAmt.topUpAmount = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Top up Amount : " + topUpAmt.topUpAmount);
                            break;

                        case 778:
                            topUpAmt.orgCost = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Org cost : " + topUpAmt.orgCost);
                            break;

                        case 800:
                            topUpAmt.balanceStatus = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Balance Status : " + topUpAmt.balanceStatus);
                            break;

                        case 804:
                            topUpAmt.systemCurrency = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "System Currency : " + topUpAmt.systemCurrency);
                            break;

                        case 795:
                            topUpAmt.statusMessage = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Status Message : " + topUpAmt.statusMessage);
                            break;
                    }

                    offset += len;
                }
                this.amountResult = topUpAmt;
                break;
            }

            case 525: { // dialer top-up result
                Log.v(TAG, "processDialerTopupResponse");
                TopUpStatus statusResult = new TopUpStatus();
                int endMessageIndex = MessageBuilder.readShort(offset, message);
                offset += 2;
                action = "com.elvalio.itelmobiledialer.topup.TOP_UP";
                while (offset < endMessageIndex) {
                    int field = MessageBuilder.readShort(offset, message);
                    offset += 2;
                    int len = MessageBuilder.readShort(offset, message);
                    offset += 2;
                    checkFieldBounds(message, offset, len);
                    switch (field) {
                        case 784:
                            statusResult.topUpId = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Top up ID : " + statusResult.topUpId);
                            break;

                        case 791:
                            statusResult.statusId = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Status id : " + statusResult.statusId);
                            break;

                        case 798:
                            statusResult.statusType = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Status Type : " + statusResult.statusType);
                            break;

                        case 795:
                            statusResult.statusMessage = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Status Message : " + statusResult.statusMessage);
                            break;
                    }

                    offset += len;
                }
                // The broadcast is sent before the session ends so receivers can read
                // dialerTopUpResult. Logout and disconnect then close the connection, and the
                // return skips the shared broadcast so it is not sent twice. The next request must
                // connect again, which the AsyncTasks do when isConnected is false.
                this.dialerTopUpResult = statusResult;
                messageIntent.setAction(action);
                context.getApplicationContext().sendBroadcast(messageIntent);
                if (isConnected()) {
                    TopUpHelper.sendLogout(socket, TopUpEngine.loginId, TopUpHelper.md5Hex(password + TopUpEngine.loginId + TopUpEngine.loginSecret));
                }
                disconnect();
                return;
            }

            case 526: { // check top-up status
                Log.v(TAG, "processCheckTopupStatusResponse");
                ArrayList<TopUpStatus> checklist = new ArrayList<TopUpStatus>();
                int endMessageIndex = MessageBuilder.readShort(offset, message);
                offset += 2;
                // Records are grouped by attribute order: 784 starts a new record, 791 and 798
                // fill the current one, and 795 appends it to the list. A record without 795 is
                // not kept, and attributes before the first 784 fill an initial record.
                TopUpStatus checkStatus = new TopUpStatus();
                action = "com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS";
                while (offset < endMessageIndex) {
                    int field = MessageBuilder.readShort(offset, message);
                    offset += 2;
                    int len = MessageBuilder.readShort(offset, message);
                    offset += 2;
                    checkFieldBounds(message, offset, len);
                    switch (field) {
                        case 784:
                            checkStatus = new TopUpStatus();
                            checkStatus.topUpId = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Top up ID : " + checkStatus.topUpId);
                            break;

                        case 791:
                            checkStatus.statusId = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Status id : " + checkStatus.statusId);
                            break;

                        case 798:
                            checkStatus.statusType = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Status Type : " + checkStatus.statusType);
                            break;

                        case 795:
                            checkStatus.statusMessage = new String(TopUpHelper.copyRange(message, offset, len));
                            Log.v(TAG, "Status Message : " + checkStatus.statusMessage);
                            checklist.add(checkStatus);
                            break;
                    }

                    offset += len;
                }
                this.checkStatusList = checklist;
                break;
            }

            // An unknown reply type ends the session without a broadcast; clearing connected makes
            // the reader loop stop once this returns.
            default:
                Log.w(TAG, "Unknown Response : " + Integer.toHexString(messageType));
                connected = false;
                if (isConnected()) {
                    TopUpHelper.sendLogout(socket, TopUpEngine.loginId, TopUpHelper.md5Hex(password + TopUpEngine.loginId + TopUpEngine.loginSecret));
                }
                disconnect();
                progressDialog.dismiss();
                return;
        }
        // The shared broadcast carries no extras; receivers read the result fields on the
        // singleton.
        messageIntent.setAction(action);
        context.getApplicationContext().sendBroadcast(messageIntent);
    }

}
