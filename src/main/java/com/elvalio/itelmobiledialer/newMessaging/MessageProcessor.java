/*
 * Keeps a persisted queue of SIP instant messages and runs a background thread that resends every
 * message not yet marked successful. Outgoing text is cut into 425-character parts by
 * sendMultiPart, and group operations are built by sendGroupMessage. Incoming packets are parsed
 * by handleSipMessage, which matches them to queued messages by Call-ID, notifies the SIPProvider
 * and may queue a reply. Every change goes through enqueue, which replaces an entry with the same
 * Call-ID, writes the whole list to a private file and interrupts the thread so run makes another
 * pass. Received multi-part texts are reassembled in MultiPartStore, keyed by the packet's
 * timestamp.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MessageProcessor extends Thread {

    private Context context;
    /**
     * Static, so one limit is shared by every instance. It only grows when the loaded or current
     * count exceeds it, and enqueue resets it to the count left after trimming a full queue.
     */
    private static int maxQueueSize = 100;
    
    //FIXME: you have to make the scope of this variables smaller!!
    ByteArray parseBuffer, valueBuffer;
    private MultiPartStore multiPartStore;
    /**
     * Shared between caller threads and the run thread. run, findOrCreateMessage and
     * handleSipMessage iterate over copies made with new ArrayList, while enqueue edits the list
     * itself.
     */
    private List<Message> messageQueue;
    /**
     * Count kept in step with messageQueue by enqueue, and set from the list size after loading.
     */
    private int queueSize;
    /**
     * Volatile because the run loop reads it on its own thread while startMessageProcessor,
     * stopMessageProcessor and run write it.
     */
    private volatile boolean running = false;
    private SIPProvider sipProvider;
    /**
     * Reused by the IM_RECEIVE branch to hold the value of the multi-part header.
     */
    private ByteArray partBuffer = new ByteArray();
    /**
     * Pre-incremented for each outgoing message, so the first one gets 1. It is not saved with the
     * queue, so it starts again at 1 after construction.
     */
    private int sequenceNumber;

    public MessageProcessor(Context context, SIPProvider sipProvider) { // load up saved queue
        // Scratch buffers that handleSipMessage reuses for every header. That method is
        // synchronized, so only one parse uses them at a time.
        this.parseBuffer = new ByteArray(1400);
        this.valueBuffer = new ByteArray(2000);
        this.context = context;
        multiPartStore = new MultiPartStore();
        this.sipProvider = sipProvider;

        // Reads back the list written by enqueue and stopMessageProcessor. Any failure, such as a
        // missing file or unreadable data, is swallowed and leaves messageQueue null.
        try {
            ObjectInputStream in = new ObjectInputStream(this.context.openFileInput("MSG_QUEUE.txt"));
            messageQueue = (List<Message>) in.readObject();
            in.close();

        } catch (Exception e) {
        }

        // A first run, or a failed load, starts with an empty synchronized list.
        if (messageQueue == null)
            messageQueue = Collections.synchronizedList(new ArrayList<Message>());

        queueSize = messageQueue.size();

        // A saved queue of 150 entries raises the shared limit to 150, so trimming in enqueue
        // starts only at that count.
        if(queueSize > maxQueueSize)
            maxQueueSize = queueSize;
    }

    /**
     * Re-adding a message whose Call-ID is already queued removes the old entry first, so each
     * Call-ID appears once. The entry ends up at the tail, where run's backwards loop reaches it
     * first.
     */
    private void enqueue(Message message) {

        int index = -1;//element exists at index
        String callID = message.callID;

        for (int i = 0; i < messageQueue.size(); i++) {
            if (messageQueue.get(i).callID.equals(callID)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            messageQueue.remove(index);
            queueSize--;
        }

        // When the count has reached the limit, successful entries are removed from the front,
        // stopping once the count drops below 100. If none are successful, nothing is removed.
        if(queueSize >= maxQueueSize)
        {
            //queue is full lets remove one already
            for(int i = 0; i < messageQueue.size(); ++i)
            {
                Message m = messageQueue.get(i);
                if(m.isSuccessful)
                {
                    messageQueue.remove(i);
                    queueSize--;
                    if(queueSize < 100)
                        break;
                }
            }

            // Example: limit 100, 100 queued, a successful entry near the front. One removal gives
            // 99, the loop stops and the limit becomes 99. The add below makes 100, and the check
            // after it raises the limit back to 100. With no successful entries the count reaches
            // 101 and the limit follows it.
            maxQueueSize = queueSize;
        }

        queueSize++;
        messageQueue.add(message);

        if(queueSize > maxQueueSize)
            maxQueueSize = queueSize;

        // The whole list is written after every change. Write errors are ignored, and the message
        // stays queued in memory.
        try {
            ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput("MSG_QUEUE.txt", Context.MODE_PRIVATE));
            out.writeObject(messageQueue);
            out.close();
        } catch (Exception e) {
        }

        // Ends a sleep in run, whether the endless one, the 160 ms poll or the 1 s send delay. If
        // the thread is not sleeping, the interrupt flag makes its next sleep throw
        // InterruptedException at once.
        interrupt();// wake up the thread

        Log.i("jordan", "bal sal queue size " + maxQueueSize + " crnt size " + queueSize + " exists " + index);
    }

    /*
    * split message to many multi part messages
    * and send to SIP provider to send
    * */
    public final void sendMultiPart(String destination, String text, boolean isGroupMessage) {

        // Works on copies of the arguments for the rest of the method.
        String mdestination = new String(destination);
        String mtext = new String(text);

        // Capacity is the ceiling of length / 425. For example, 900 characters gives (900 + 424) /
        // 425 = 3 parts of 425, 425 and 50 characters. An empty text gives no parts, and
        // messages.get(0) below then throws IndexOutOfBoundsException.
        ArrayList<String> partContents = new ArrayList<String>((mtext.length() + 425 - 1) / 425);
        for (int start = 0; start < mtext.length(); start = start + 425) {
            partContents.add(mtext.substring(start, Math.min(mtext.length(), start + 425)));
        }

        ArrayList<Message> messages = new ArrayList<Message>();
        // All parts share one timestamp. On the receiving side, handleSipMessage keys multi-part
        // reassembly by the packet's Timestamp value.
        long timeStamp = System.currentTimeMillis();
        int c = 0;

        Message m;
        for (String content : partContents) {//build up message
            m = new Message();

            ByteArray b = new ByteArray();
            String userName = sipProvider.getUserName();
            String currentTimeString = Long.toString(System.currentTimeMillis());
            m.setCallID(currentTimeString + messages.size() + userName);//parts built in one millisecond keep apart

            m.setFromUser(sipProvider.getUserName());
            b.append("111");
            SIPProvider.appendUniqueSuffix(b);
            m.setFromTag(b.toString());

            m.setMsgContent(content);
            m.setMsgStatus(Message.MessageStatus.IM_SEND_TRYING);
            m.setMsgType(Message.MessageType.IM_SEND);
            // Each part takes its own sequence number from the shared counter.
            m.setSequenceNumber(++this.sequenceNumber);
            m.setTimeStamp(timeStamp);
            m.setToTag(sipProvider.getToTag());
            m.setUser(mdestination);

            if (isGroupMessage)
                m.setGroupId(mdestination);

            b = new ByteArray();
            b.append("z9hG4bK21584");
            SIPProvider.appendUniqueSuffix(b);
            m.setBranch(b.toString());

            // multiPartNumber is 1-based, for example "2/3" for the second of three parts. A
            // single-part text leaves multiPart unset.
            if (partContents.size() > 1) {

                m.multiPart = true;
                m.multiPartNumber = "" + ++c + "/" + partContents.size();
            }

            messages.add(m);
        }

        //merge the parts into one message

        StringBuilder sb = new StringBuilder();
        for (Message t : messages) {
            sb.append(t.getMsgContent());
        }

        // onMessageSent gets one message with the full joined text, carrying the first part's
        // Call-ID, tags and branch. The parts themselves are queued separately below.
        Message p = messages.get(0).clone();

        p.setMsgContent(sb.toString());
        sipProvider.onMessageSent(p, text);

        //queued only now: a response must find the stored row to update
        for (Message t : messages)
            enqueue(t);

        // This returns at once if the thread is already running. In that case the wake-up came
        // from the interrupt() in each enqueue call.
        startMessageProcessor();
    }

    /*
    * send group specific message from here
    * */
    public final void sendGroupMessage(String fromUser, String groupName, String groupId, String groupMembers, Message.MessageStatus status, Message.MessageType type) {

        long timeStamp = System.currentTimeMillis();
        // Takes the next value of the shared counter. The local variable shadows the field.
        int sequenceNumber = ++this.sequenceNumber;

        Message m = new Message();

        ByteArray b = new ByteArray();
        String userName = sipProvider.getUserName();
        String currentTimeString = Long.toString(System.currentTimeMillis());
        // The Call-ID is send time plus user name, and enqueue uses it to replace any earlier
        // entry with the same value.
        m.setCallID(currentTimeString + userName);

        m.setFromUser(sipProvider.getUserName());
        b.append("111");
        SIPProvider.appendUniqueSuffix(b);
        m.setFromTag(b.toString());

        // A null status or type leaves the value Message already holds.
        if (status != null)
            m.setMsgStatus(status);
        if (type != null)
            m.setMsgType(type);

        m.setSequenceNumber(sequenceNumber);
        m.setTimeStamp(timeStamp);
        m.setToTag(sipProvider.getToTag());
        m.setUser(fromUser);
        m.setGroupId(groupId);
        m.setGroupName(groupName);
        m.setGroupMembers(groupMembers);

        b = new ByteArray();
        b.append("z9hG4bK21584");
        SIPProvider.appendUniqueSuffix(b);
        m.setBranch(b.toString());

        // Queues the message with isSuccessful unset, so run sends it on its next pass.
        enqueue(m);
        startMessageProcessor();
    }

    /**
     * Clearing running and interrupting lets run leave any sleep and fail its loop test. join
     * waits for that, so the queue is saved only after the last pass has finished changing flags.
     * Being synchronized, this cannot overlap handleSipMessage.
     */
    public final synchronized void stopMessageProcessor() {
        if (!running)
            return;

        running = false;
        interrupt();

        try {
            join();
        } catch (InterruptedException e1) {
        }//sleeping thread will be interrupted and take immediate exit

        try {
            ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput("MSG_QUEUE.txt", Context.MODE_PRIVATE));
            out.writeObject(messageQueue);
            out.close();
        } catch (Exception e) {
        }

        Log.i("jordan", "jordan here stopMessageProcessor");
    }

    @Override
    public final void run() {

        // Set here as well, so the loop runs even when the thread was started without
        // startMessageProcessor.
        running = true;
        Message t;
        boolean sleep;
        ArrayList<Message> temp;

        while (running) {
            // A snapshot, so enqueue calls on other threads do not disturb this iteration. The
            // Message objects are shared, however, so flags set here change the queued entries.
            temp = new ArrayList<Message>(messageQueue);
            sleep = true;

            Log.i("jordan", "jordan pro p");

            for (int i = temp.size() - 1; i >= 0; i--) {//newest messages first

                t = temp.get(i);

                if (t.isSuccessful)//already sent
                    continue;

                sleep = false;//not sent yet so don't sleep

                // the delay comes only before a send: an interrupt() from enqueue that ends it
                // then leads to another pass instead of being lost before the long sleep below
                if(!SIPProvider.sendWithoutDelay){
                    try {
                        // An interrupt here is caught and only shortens the delay, and the send
                        // below still happens. With 3 pending messages, a pass takes at least 3 s
                        // plus the 160 ms poll.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Log.i("jordan", "jordan pro processesing " + t.msgType + " for " + t.msgContent + " caller id " + t.callID);
                // Every unsuccessful message is sent on each pass. The switch below decides which
                // ones count as done after a single send.
                sipProvider.sendMessage(t);

                // cases are MessageType ordinals
                switch (t.msgType.ordinal()) {

                    // Ordinals 1, 9, 2 and 11, and any ordinal without a case, leave isSuccessful
                    // unset. Those messages are sent again on every pass until handleSipMessage
                    // marks them or replaces them. Ordinals 7, 10 and 12 are marked after one
                    // send.
                    case 1:
                    case 9:
                        Log.i("jordan", "jordan noob sending " + t.getMsgContent() + " caller id " + t.callID);
                        break;
                    case 2:
                        Log.i("jordan", "jordan noob sending ok for " + t.msgContent + " caller id " + t.callID);
                        break;
                    case 7:
                        Log.i("jordan", "jordan noob sending ack for " + t.msgContent + " caller id " + t.callID);
                        t.isSuccessful = true;
                        break;
                    case 10:
                        Log.i("jordan", "jordan noob sending ok for " + t.msgContent + " caller id " + t.callID);
                        t.isSuccessful = true;
                        break;
                    case 11:
                        Log.i("jordan", "jordan noob sending ack for " + t.msgContent + " caller id " + t.callID);
                        break;
                    case 12:

                        // For ordinal 12, the status picks at most one group callback: subject
                        // change, members added or members removed. Any other status is only
                        // marked successful.
                        if (!t.isSuccessful) {
                            if (t.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
                                sipProvider.onGroupSubjectChanged(t);
                            }
                        }

                        if (!t.isSuccessful) {
                            if (t.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
                                sipProvider.onGroupMembersAdded(t);
                            } else if (!t.isSuccessful) {
                                if (t.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {
                                    sipProvider.onGroupMembersRemoved(t);
                                    Log.i("jordan", "jordan noob was here " + t.callID);
                                }
                            }
                        }

                        Log.i("jordan", "jordan noob sending ack for " + t.msgContent + " caller id " + t.callID);
                        t.isSuccessful = true;
                        break;
                }
            }

            // With nothing pending the thread sleeps until interrupted. Otherwise it polls every
            // 160 ms. The caught exception just leads back to the running check.
            try {
                if (sleep)
                    sleep(Integer.MAX_VALUE);//sleep forever. Only interrupt() can wake up the Thread
                else
                    sleep(160L);//poll until all messages are sent

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }//end thread loop
    }

    /**
     * Returns the queued message with this Call-ID, overwriting only its group id and only when
     * the new one is non-empty, and leaving every other field as queued. Otherwise it builds a new
     * message from the parsed fields without queuing it. groupId and groupName must be non-null
     * because length() is called on them.
     */
    private  Message findOrCreateMessage(String fromUser, String destinationUser, String fromTag, String toTag, String branch, String callId,
                                        String content, long timeStamp, int sequenceNumber, Message.MessageType type, Message.MessageStatus status,
                                        String groupId, String groupName, String groupMembers) {

        ArrayList<Message> temp = new ArrayList<Message>(messageQueue);
        Message tMessage;
        Iterator<Message> iter = temp.iterator();
        while (iter.hasNext()) {
            tMessage = iter.next();

            if (tMessage.callID.equals(callId)) {
                if (groupId.length() != 0)
                    tMessage.setGroupId(groupId);

                return tMessage;
            }
        }

        Message m = new Message();

        m.setCallID(callId);
        m.setFromUser(fromUser);
        m.setFromTag(fromTag);
        m.setMsgContent(content);
        m.setSequenceNumber(sequenceNumber);
        m.setTimeStamp(timeStamp);
        m.setToTag(toTag);
        m.setMsgType(type);//depends on if received or send
        m.setBranch(branch);
        m.setUser(destinationUser);

        if (groupId.length() != 0)
            m.setGroupId(groupId);
        if (groupName.length() != 0)
            m.setGroupName(groupName);

        m.setGroupMembers(groupMembers);

        if (status != null)
            m.setMsgStatus(status);

        return m;
    }

    public final synchronized void handleSipMessage(ByteArray packet, int size, Message.MessageType messageType, Message.MessageStatus messageStatus) {
        parseBuffer.reset();
        valueBuffer.reset();
        // Each field is read into parseBuffer after a reset, because both buffers are reused for
        // every header in this method.
        packet.getStrValueUptoSlashR("Call-ID: ", parseBuffer, 150);
        String callId = parseBuffer.toString();


        parseBuffer.reset();
        valueBuffer.reset();
        // The tag is taken in two steps: first the whole From line, then the part after "tag="
        // within it.
        packet.getStrValueUptoSlashR("From:", parseBuffer, 500);
        parseBuffer.getStrValueUptoSlashR("tag=", valueBuffer, 74);
        String fromTag = valueBuffer.toString();


        parseBuffer.reset();
        valueBuffer.reset();
        packet.getStrValueUptoSlashR("To:", parseBuffer, 500);
        parseBuffer.getStrValueUptoSlashR("tag=", valueBuffer, 74);
        // A packet whose To line has no tag gets a locally generated one, so the stored message
        // always has a non-empty toTag.
        if (valueBuffer.isEmpty()) {
            valueBuffer.append("555");
            SIPProvider.appendUniqueSuffix(valueBuffer);
            SIPProvider.appendUniqueSuffix(valueBuffer);
        }
        String toTag = valueBuffer.toString();


        parseBuffer.reset();
        packet.getStrValueUptoSlashR("branch=", parseBuffer, 99);
        String branch = parseBuffer.toString();

        parseBuffer.reset();
        // A missing or non-numeric Timestamp becomes the current time. That value is also the
        // multi-part reassembly key below.
        packet.getStrValueUptoSlashR("Timestamp: ", parseBuffer, 150);
        long timeStamp;

        try {
            if (parseBuffer.isEmpty())
                timeStamp = System.currentTimeMillis();
            else
                timeStamp = Long.parseLong(parseBuffer.toString().trim());

        } catch (NumberFormatException e) {
            timeStamp = System.currentTimeMillis();
        }

        parseBuffer.reset();
        packet.getStrValueUptoSlashR("Content-Length: ", parseBuffer, 150);
        String contentLengthString = parseBuffer.toString();

        Log.i("MobileDialer", "Content Length: " + contentLengthString);

        String content = "";

        valueBuffer.reset();
        // The body is located from a copy of the packet. The code skips past "Content-Length: ",
        // the length text and a blank line, then takes contentLength bytes. For "Content-Length:
        // 5\r\n\r\nhello", the jump is the header offset + 16 + 1 + 4, which lands on "hello". The
        // body is therefore expected right after the Content-Length line.
        valueBuffer.copy(packet);

        try {
            int contentLength = Integer.parseInt(contentLengthString.trim());

            if (contentLength > 0) {

                valueBuffer.forward(valueBuffer.iTelStrstr("Content-Length: ") + "Content-Length: ".length() + contentLengthString.length() + "\r\n\r\n".length());

                parseBuffer.reset();
                parseBuffer.append(valueBuffer, contentLength);

                Log.i("MobileDialer", "Message Content: temp: " + valueBuffer);

                // Decoded as UTF-8, falling back to the platform charset if that fails.
                try {
                    content = new String(parseBuffer.getBytes(), "UTF-8");
                } catch (Exception e) {
                    content = new String(parseBuffer.getBytes());
                }

                Log.i("MobileDialer", "Message Content: " + content);
            }
        } catch (Exception e) {
            // Reached when Content-Length is not a number, or when any step above throws. The text
            // after the first blank line, up to 1000 bytes, is then used as the content.
            valueBuffer.reset();
            packet.getStrValueUptoSlashR("\r\n\r\n", valueBuffer, 1000);

            try {
                content = new String(valueBuffer.getBytes(), "UTF-8");
            } catch (Exception e1) {
                content = new String(valueBuffer.getBytes());
            }

            Log.i("MobileDialer", "Message Content2: " + content);
        }

        parseBuffer.reset();
        valueBuffer.reset();
        String toUser;
        packet.getStrValueUptoSlashR("To: <sip:", parseBuffer, 150);
        // Keeps the URI user part before "@". For example, "To: <sip:1001@host>" gives "1001". The
        // same is done for From below.
        valueBuffer.append(parseBuffer, parseBuffer.iTelStrstr("@")).toString();
        toUser = valueBuffer.toString();


        parseBuffer.reset();
        valueBuffer.reset();
        String fromUser;
        packet.getStrValueUptoSlashR("From: <sip:", parseBuffer, 150);
        valueBuffer.append(parseBuffer, parseBuffer.iTelStrstr("@")).toString();
        fromUser = valueBuffer.toString();


        parseBuffer.reset();
        // Group fields come from the X-GroupID, Subject and X-Members headers and are passed on
        // whether empty or not.
        packet.getStrValueUptoSlashR("X-GroupID: ", parseBuffer, 150);
        String groupId = parseBuffer.toString();


        parseBuffer.reset();
        packet.getStrValueUptoSlashR("Subject: ", parseBuffer, 150);
        String groupName = parseBuffer.toString();


        parseBuffer.reset();
        packet.getStrValueUptoSlashR("X-Members: ", parseBuffer, 1000);
        String groupMembers = parseBuffer.toString();

        Message t, m;

        // Computed before findOrCreateMessage, because that call returns either a queued message
        // or a new one. exists is the only record of which it was.
        boolean exists = false;
        ArrayList<Message> temp = new ArrayList<Message>(messageQueue);
        Iterator<Message> iter = temp.iterator();
        while (iter.hasNext()) {
            t = iter.next();
            if (t.callID.equals(callId)) {
                exists = true;
                break;
            }
        }
        packet.toString();
        // The packet size is passed as the sequence number argument.
        m = findOrCreateMessage(fromUser, toUser, fromTag, toTag, branch, callId, content, timeStamp, size,
                messageType, messageStatus, groupId, groupName, groupMembers);

        switch (messageType) {
            case IM_200_OK_RECV:

                // Group responses fire their callback only while isSuccessful is unset, then fall
                // through to the mark below. A repeated 200 OK for the same Call-ID therefore does
                // not notify again.
                if (m.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE) {

                    if (!m.isSuccessful)
                        sipProvider.onGroupCreated(
                                m.getFromUser(),
                                m.getCallID(),
                                m.getGroupId(),
                                m.getGroupName(),
                                m.getGroupMembers(),
                                1
                        );
                } else if (m.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
                    if (!m.isSuccessful)
                        sipProvider.onGroupSubjectChanged(m);
                } else if (m.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
                    if (!m.isSuccessful)
                        sipProvider.onGroupMembersAdded(m);
                } else if (m.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {
                    if (!m.isSuccessful)
                        sipProvider.onGroupMembersRemoved(m);
                } else if (m.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY) {
                    parseBuffer.reset();
                    int isGroupCreator = 0;
                    // The buffer still begins with the header name, so it is skipped before the
                    // value is compared with the local user name. isGroupCreator is 1 only on a
                    // match. The query callback has no isSuccessful guard and fires on every such
                    // response.
                    if (packet.getStrUptoSlashR("X-GroupCreator: ", parseBuffer, 150)) {
                        parseBuffer.forward("X-GroupCreator: ".length());

                        if ((parseBuffer.toString()).equals(sipProvider.getUserName()))
                            isGroupCreator = 1;
                    }

                    m.getCallID();
                    sipProvider.onGroupQueryResponse(isGroupCreator,
                            m.getGroupId(),
                            groupName,
                            groupMembers
                    );

                } else {
                    // Reports 200 unless the message already became an ack. The first 200 OK for a
                    // queued Call-ID switches its type, so later ones reach the provider no more.
                    if (m.msgType != Message.MessageType.IM_ACK_SEND) {
                        sipProvider.onResponse(m.callID.toString(), messageType == Message.MessageType.IM_200_OK_RECV ? (short) 200 : (short) 404, m.getGroupId().length() != 0);
                    }

                    // The response is turned into an ack and re-queued unsuccessful, so run sends
                    // it.
                    m.msgType = Message.MessageType.IM_ACK_SEND;
                    m.isSuccessful = false;//resend ack here

                    enqueue(m);

                    Log.i("jordan", "jordan noob got " + messageType + " for " + m.msgContent + " caller id " + m.callID);
                    break;
                }

                // Marks group responses done, so run stops resending the original request and the
                // guards above skip repeat callbacks.
                m.isSuccessful = true;
                break;

            case IM_ACK_RECV:
                m.isSuccessful = true;

                // An ack for an unknown Call-ID returns here, so the new message is dropped and
                // startMessageProcessor is skipped.
                if (!exists)
                    return;

                Log.i("jordan", "jordan noob got ack for " + m.msgContent + " caller id " + m.callID);
                break;
            case IM_404_NOT_FOUND:
                // For group statuses, a 404 only marks the message successful, with no callback.
                if (m.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE) {
                    if (m.isSuccessful)
                        break;

                } else if (m.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {

                    if (m.isSuccessful)
                        break;

                } else if (m.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
                    if (m.isSuccessful)
                        break;

                } else if (m.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {

                    if (m.isSuccessful)
                        break;

                } else if (m.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY) {
                    if (m.isSuccessful)
                        break;
                } else {
                    if (m.msgType != Message.MessageType.IM_ACK_SEND) {
                        // messageType is IM_404_NOT_FOUND in this branch, so the status passed is
                        // 404.
                        sipProvider.onResponse(m.callID.toString(), messageType == Message.MessageType.IM_200_OK_RECV ? (short) 200 : (short) 404, m.getGroupId().length() != 0);
                    }

                    m.msgType = Message.MessageType.IM_ACK_SEND;
                    m.isSuccessful = false;//resend ack here

                    enqueue(m);

                    Log.i("jordan", "jordan noob got " + messageType + " for " + m.msgContent + " caller id " + m.callID);
                    break;
                }

                m.isSuccessful = true;
                break;
            case IM_100_TRYING:
                // A 100 Trying is acted on only for a queued message still of type IM_SEND.
                // Changing the type to IM_100_TRYING makes later copies return at the check after
                // this one.
                if (!exists)
                    return;

                if (exists && m.msgType != Message.MessageType.IM_SEND)// this packet arrived already
                    return;

                if (m.msgType != Message.MessageType.IM_100_TRYING)
                    sipProvider.onResponse(m.callID.toString(), (short) 100, m.getGroupId().length() != 0);

                m.msgType = Message.MessageType.IM_100_TRYING;
                m.isSuccessful = true;
                Log.i("jordan", "jordan noob got " + messageType + " for " + m.msgContent + " caller id " + m.callID);

                break;
            case IM_GROUP_UPDATE_RECV:
                // Queued unsuccessful, so run sends it with the handling for its type's ordinal.
                m.isSuccessful = false;
                enqueue(m);

                packet.toString();

                break;
            case IM_RECEIVE:
                // Only the first packet for a Call-ID notifies the provider. Repeats are just
                // re-queued below.
                if (!exists) {

                    String callIDforTimeStamp = callId;
                    if (packet.iTelStrstr("X-iTelMultiPartIM: ") != -1) {
                        partBuffer.reset();
                        ByteArray partBufferCopy = new ByteArray(packet);
                        partBufferCopy.getStrValueUptoSlashR("X-iTelMultiPartIM: ", partBuffer, 1000);
                        String sequenceValue = partBuffer.toString();

                        int partNumber = 0;
                        int totalParts = 0;
                        // A header value of "2/3" gives part 2 of 3. Any other shape leaves both
                        // at 0, and a non-numeric piece throws NumberFormatException out of this
                        // method.
                        String[] partText = sequenceValue.split("/");
                        if (partText.length == 2) {
                            partNumber = Integer.parseInt(partText[0]);
                            totalParts = Integer.parseInt(partText[1]);
                        }

                        // Every part sharing a timestamp is reported under the Call-ID stored with
                        // the first part, and m's content is replaced by all parts joined so far.
                        // The key is dropped once 3 of 3 parts are stored.
                        callIDforTimeStamp = multiPartStore.getSender(callId, timeStamp);
                        multiPartStore.addPart(timeStamp, partNumber, content, callIDforTimeStamp);
                        m.msgContent = multiPartStore.joinParts(timeStamp);
                        multiPartStore.removeIfComplete(timeStamp, totalParts);
                    }

                    Log.i("jordan", "from casey vai " + timeStamp + " " + callIDforTimeStamp);
                    sipProvider.onMessageReceived(m, callIDforTimeStamp);
                }


                // Queued unsuccessful even when it is a repeat, so run sends a reply for it.
                m.isSuccessful = false;
                enqueue(m);

                Log.i("jordan", "jordan noob got message" + m.msgContent + " caller id " + m.callID);
                break;
            case IM_GROUP_SUBSCRIBE_RECV:
                m.isSuccessful = false;
                enqueue(m);

                // A leave notifies on every copy. Any other subscribe status creates the group
                // only the first time, with "Group" used when the name is empty.
                if (m.getMsgStatus() == Message.MessageStatus.IM_GROUP_LEAVE)//group left by someone
                    sipProvider.onGroupLeft(m);
                else {
                    if (!exists) {
                        String gName;

                        if (m.getGroupName().length() == 0)
                            gName = "Group";
                        else
                            gName = m.getGroupName();

                        sipProvider.onGroupCreated(
                                m.getFromUser(),
                                m.getCallID(),
                                m.getGroupId(),
                                gName,
                                m.getGroupMembers(),
                                0
                        );
                    }
                }

                break;
        }

        startMessageProcessor();//just wake up the thread since there is change
    }

    /**
     * While the loop is running, or the thread is alive, this returns at once. It sets the flag
     * and interrupts but never calls start(), so run executes only once start() has been called on
     * this thread.
     */
    public final synchronized void startMessageProcessor() {

        if (running || isAlive())
        {
            return;
        }

        running = true;
        interrupt();

        Log.i("jordan", "jordan here startMessageProcessor");
    }


}
