package worker;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.itelmobiledialer.video.encoding.EncodedPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends the encoder's packets to the call peer as H.264 RTP (RFC 6184) over the provider's video
 * socket, under payload type 96, which the app's SDP maps to H264. A NAL unit that fits in one
 * datagram goes as it is; a larger one is cut into FU-A fragments. endOfAccessUnit sets the RTP
 * marker bit.
 */
public final class QueueDrainer extends WorkerTask {

    private static final String TAG = "QueueDrainer";
    private static final int PAYLOAD_TYPE = 96;
    private static final int MAX_PAYLOAD = 1400;

    private final ArrayBlockingQueue queue;
    private final byte[] datagram = new byte[12 + MAX_PAYLOAD];
    private final int ssrc = DialerUtil.randomInt();
    private int sequence = 1 + DialerUtil.randomBelow(30000);

    public QueueDrainer(ArrayBlockingQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        while (isRunning()) {
            try {
                Object item = queue.poll(200, TimeUnit.MILLISECONDS);
                if (item instanceof EncodedPacket && ((EncodedPacket) item).valid) {
                    send((EncodedPacket) item);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Log.e(TAG, "send failed: " + e);
            }
        }
    }

    private void send(EncodedPacket packet) throws java.io.IOException {
        DatagramSocket socket = SIPProvider.videoSocket;
        InetSocketAddress peer = SIPProvider.videoPeer;
        if (socket == null || socket.isClosed() || peer == null)
            return;

        byte[] nal = packet.data;
        long timestamp = packet.timestampMillis * 90;
        if (nal.length <= MAX_PAYLOAD) {
            System.arraycopy(nal, 0, datagram, 12, nal.length);
            sendDatagram(socket, peer, timestamp, packet.endOfAccessUnit, nal.length);
            return;
        }

        // FU-A: indicator keeps F and NRI with type 28, header carries start/end bits and the
        // NAL type; the NAL header byte itself is not repeated.
        byte indicator = (byte) ((nal[0] & 0xE0) | 28);
        int nalType = nal[0] & 0x1F;
        int offset = 1;
        while (offset < nal.length) {
            int chunk = Math.min(MAX_PAYLOAD - 2, nal.length - offset);
            boolean first = offset == 1;
            boolean last = offset + chunk == nal.length;
            datagram[12] = indicator;
            datagram[13] = (byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | nalType);
            System.arraycopy(nal, offset, datagram, 14, chunk);
            sendDatagram(socket, peer, timestamp, last && packet.endOfAccessUnit, chunk + 2);
            offset += chunk;
        }
    }

    private void sendDatagram(DatagramSocket socket, InetSocketAddress peer, long timestamp,
                              boolean marker, int payloadLength) throws java.io.IOException {
        datagram[0] = (byte) 0x80;
        datagram[1] = (byte) ((marker ? 0x80 : 0) | PAYLOAD_TYPE);
        datagram[2] = (byte) (sequence >> 8);
        datagram[3] = (byte) sequence;
        datagram[4] = (byte) (timestamp >> 24);
        datagram[5] = (byte) (timestamp >> 16);
        datagram[6] = (byte) (timestamp >> 8);
        datagram[7] = (byte) timestamp;
        datagram[8] = (byte) (ssrc >> 24);
        datagram[9] = (byte) (ssrc >> 16);
        datagram[10] = (byte) (ssrc >> 8);
        datagram[11] = (byte) ssrc;
        sequence = (sequence + 1) & 0xFFFF;
        socket.send(new DatagramPacket(datagram, 12 + payloadLength, peer));
    }
}
