/*
 * Splits outgoing JSON text and files into data-channel packets that start with a one-byte header,
 * and rebuilds incoming packets into messages for a listener. Senders put a MessageMeta line
 * ending in a newline at the start of the first packet's payload, and Fragment reads that line
 * back on the receiving side. onDataReceived keeps a partial message in the shared fragments list:
 * a begin packet clears the list, and an end packet hands a copy of it to
 * processCompleteFragments. uploadScaledImage uses computeTargetScale to decide whether to shrink
 * a large image into a JPEG, then sends it with sendFileFragments.
 */
package agent.transport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.baidu.rtc.BaiduRtcRoom;
import com.baidu.rtc.agent.Constants;
import com.webrtc.Logging;
import scheduling.TaskScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class AgentMessageChannel {

    public interface MessageListener {
        void onBinaryMessage(byte[] data);
        void onTextMessage(String msg);
    }

    /**
     * Returns a new array holding length bytes of src, starting at offset; offset and length must
     * lie within src or System.arraycopy throws.
     */
    public static byte[] copyBytes(byte[] src, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(src, offset, out, 0, length);
        return out;
    }

    /**
     * Packs the fields into one byte: version in the high four bits, begin at bit 3, end at bit 2
     * and kind in the low bits. For example, buildHeader(1, 1, 1, 0) gives 0x10 | 0x08 | 0x04 =
     * 0x1C.
     */
    public static byte buildHeader(int version, int begin, int end, int kind) {
        return (byte)((version & 0xFF) << 4
                        | ((begin & 1) << 3)
                        | ((end & 1) << 2)
                        | (kind & 0xF));
    }

    /*
     * packet format
     *
     * | header (1 byte) | payload (up to 64000 bytes) |
     *
     * header: version (4 bit) | begin (1 bit) | end (1 bit) | kind (2 bit)
     */

    public static void sendTextMessage(BaiduRtcRoom room, String data) {
        // Empty or null text and a null room are ignored silently, so nothing is sent and no error
        // is reported.
        if (TextUtils.isEmpty(data) || room == null) {
            return;
        }

        // For JSON the meta line is "[T]=json;" plus a newline, which the receiver's Fragment
        // splits off before the text.
        String meta = MessageMeta.ofJson().toString();

        String message = meta + data;
        byte[] raw = message.getBytes(StandardCharsets.UTF_8);
        // Text is never split: its UTF-8 bytes plus the header byte must stay within 64000,
        // otherwise the message is dropped.
        if (raw.length + 1 > MAX_PAYLOAD_SIZE) {
            Logging.d(Constants.TAG + "model", "sendString, msg too long!");
            return;
        }

        byte[] fragment = new byte[1 + raw.length];
        // Begin and end are both set, so the receiver treats this single packet as a whole message
        // and passes it on at once.
        fragment[0] = buildHeader(1, 1, 1, 0);

        System.arraycopy(raw, 0, fragment, 1, raw.length);

        Logging.d(Constants.TAG + "model", "sendDataMessage, " + data);

        room.sendDataMessage2(fragment, 0, true);
    }


    /**
     * Largest number of file bytes in one packet; the header byte, and in a file's first packet
     * the meta line, come on top of it.
     */
    public static final int MAX_PAYLOAD_SIZE = 64000;

    public static final byte NEWLINE_BYTE = '\n';

    /**
     * computeTargetScale leaves files under this size (4,000,000 bytes) unscaled.
     */
    public static final int MAX_SCALE_FILE_SIZE = 4 * 1000 * 1000;

    /**
     * Scaled width for portrait images.
     */
    public static final int TARGET_SHORT_SIDE = 720;

    /**
     * Scaled width for landscape and square images; its square, 1,638,400, is the pixel count
     * below which images are never scaled.
     */
    public static final int TARGET_LONG_SIDE = 1280;

    /**
     * Header line that names the payload type, plus the file name and an extra value for files,
     * written as "[K]=value;" pairs and ended by a newline.
     */
    public static class MessageMeta {
        public static final String NAME_KEY = "[N]";
        public static final String TYPE_KEY = "[T]";
        public static final String EXTRA_KEY = "[E]";
        public static final String KEY_VALUE_SEPARATOR = "=";
        public static final String PAIR_SEPARATOR = ";";
        public static final String TYPE_BINARY = "binary";
        public static final String TYPE_JSON = "json";
        public static final String LINE_END = "\n";

        public MessageMeta() {
        }

        public boolean isBinary() {
            if (TextUtils.equals(type, TYPE_BINARY)) {
                return true;
            }
            return false;
        }

        public boolean isJson() {
            if (TextUtils.equals(type, TYPE_JSON)) {
                return true;
            }
            return false;
        }

        public String name;
        public String type;
        public String extra;

        @NonNull
        @Override
        public String toString() {
            // Type always comes first, and an empty name or extra is left out; ofBinary("a.jpg")
            // with extra "7" gives "[T]=binary;[N]=a.jpg;[E]=7;" followed by a newline.
            StringBuilder out = new StringBuilder();
            out.append(TYPE_KEY).append(KEY_VALUE_SEPARATOR).append(type)
                    .append(PAIR_SEPARATOR);
            if (!TextUtils.isEmpty(name)) {
                out.append(NAME_KEY).append(KEY_VALUE_SEPARATOR).append(name)
                        .append(PAIR_SEPARATOR);
            }
            if (!TextUtils.isEmpty(extra)) {
                out.append(EXTRA_KEY).append(KEY_VALUE_SEPARATOR).append(extra)
                        .append(PAIR_SEPARATOR);
            }

            out.append(LINE_END);

            return out.toString();
        }

        public static MessageMeta ofBinary(String name) {
            MessageMeta meta = new MessageMeta();
            meta.name = name;
            meta.type = TYPE_BINARY;
            return meta;
        }

        public static MessageMeta ofJson() {
            MessageMeta meta = new MessageMeta();
            meta.type = TYPE_JSON;
            return meta;
        }

        public static MessageMeta parse(String metaInfo) {
            MessageMeta meta = new MessageMeta();

            // Splits on ';' and then on '='; only pieces with exactly two parts are used, so the
            // trailing newline piece and any value containing '=' are skipped, and unknown keys
            // are ignored.
            String[] pairs = metaInfo.split(PAIR_SEPARATOR);
            if (pairs.length > 0) {
                Logging.d(Constants.TAG + "model", "parseMetaInfo :" + metaInfo
                        + ",pos:" + pairs.length);
                for (int i = 0; i < pairs.length; i++) {
                    String[] pair = pairs[i].split(KEY_VALUE_SEPARATOR);
                    if (pair.length == 2) {
                        Logging.d(Constants.TAG + "model", "parseMetaInfo, key:" + pair[0]
                                + ",value:" + pair[1]);
                        if (TextUtils.equals(pair[0], NAME_KEY)) {
                            meta.name = pair[1];
                        } else if (TextUtils.equals(pair[0], TYPE_KEY)) {
                            meta.type = pair[1];
                        } else if (TextUtils.equals(pair[0], EXTRA_KEY)) {
                            meta.extra = pair[1];
                        }
                    }
                }
            }
            // Fields missing from the line stay null, so both isJson and isBinary return false for
            // such meta.
            return meta;
        }
    }

    public static class FragmentHeader {
        public int version;

        public FragmentHeader(byte hdr) {
            final int mask = 0xF;
            // Masking after the shift removes the sign bits that the signed byte brings in; header
            // 0x1C decodes to version 1, begin and end true, and kind 0.
            version = (hdr >> 4) & mask;
            end = ((hdr >> 2) & 0x1) > 0;

            begin = ((hdr >> 3) & 0x1) > 0;
            kind = hdr & 0x3;
        }

        public boolean begin;
        public boolean end; //end of this message
        public int kind;

        @Override
        public String toString() {
            return "v:" + version
                    + ", b:" + begin
                    + ", e:" + end;
        }
    }

    /**
     * One received packet; offset and length mark its payload inside data once the header and any
     * meta line are skipped.
     */
    public static class Fragment {
        public static final byte NEWLINE_BYTE = '\n';

        /**
         * byte[0] is header
         * --------------------------------
         * | header (1byte)|payload(64k-1)|
         * --------------------------------
         * <p>
         * meta info only in first fragment, ended by '\n'
         * <p>
         * if fragment is first,offset is meta end\n suffix,length is payload end
         * <p>
         */
        public Fragment(byte[] data) {
            // data must hold at least the header byte.
            header = new FragmentHeader(data[0]);
            this.data = data;
            offset = 1;
            length = data.length - offset;

            // Only a begin packet carries meta, and the first newline ends it, so meta text cannot
            // contain a newline; if no newline is found, meta stays null and the payload starts
            // right after the header.
            if (header.begin) {
                // first pkt, find meta info
                for (int i = offset; i < data.length; i++) {
                    if (data[i] == NEWLINE_BYTE) {
                        // Meta spans indexes 1 to i - 1, which is i - 1 bytes; for a header byte
                        // followed by "[T]=json;\n{}", the newline is at index 10, meta is 9 bytes
                        // and offset becomes 11, pointing at '{'.
                        int metaLen = i - 1;
                        byte[] metaBy = copyBytes(data, 1, metaLen);
                        parseMeta(new String(metaBy, StandardCharsets.UTF_8));
                        offset = i + 1;
                        length = data.length - offset;
                        break;
                    }
                }
            }
        }
        public FragmentHeader header;
        public MessageMeta meta;
        public byte[] data;
        public int offset;
        public int length;

        public final void parseMeta(String line) {

            // A newline right after the header gives an empty line, which leaves meta null, so
            // processCompleteFragments later drops the message.
            if (TextUtils.isEmpty(line)) {
                Logging.d(Constants.TAG + "model", "parseMetaInfo info is null!");
                return;
            }
            meta = MessageMeta.parse(line);
        }
    }

    /**
     * Fragments of the message now being received, kept across onDataReceived calls and appended
     * in arrival order.
     */
    public ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * Receives the decoded JSON text through onTextMessage; when null, received text is dropped.
     */
    public MessageListener detector;

    public TaskScheduler session;

    public AgentMessageChannel(TaskScheduler session, MessageListener l) {
        this.session = session;
        this.detector = l;
    }

    /*
     * flow:
     *   1.1 parse header, if begin, clear fragment array;
     *   1.2 add to fragment array
     *   1.3 parse message, if end, callback
     * */
    public void onDataReceived(ByteBuffer data) {
        // Copies the buffer's remaining bytes, which moves its position up to its limit.
        byte[] pkt = new byte[data.remaining()];
        data.get(pkt);

        Fragment f = new Fragment(pkt);
        if (f.meta != null && !TextUtils.isEmpty(f.meta.type)) {
            Logging.d(Constants.TAG + "model", "recv fragment meta:" + f.meta.type);
        }
        // A begin packet discards anything left over from a message that never got its end packet.
        if (f.header.begin) {
            fragments.clear();
        }

        fragments.add(f);
        if (f.header.end) {
            // The list is copied and then cleared, so processing works on its own copy and the
            // next message starts from an empty list.
            ArrayList<Fragment> newF = new ArrayList<>(fragments);
            fragments.clear();
            processCompleteFragments(newF);
        }
    }

    /**
     * fs is never empty here because the end fragment was just added. The message type comes from
     * the first fragment's meta: binary messages are dropped, and for JSON the text is taken from
     * the first fragment's payload.
     */
    public final void processCompleteFragments(ArrayList<Fragment> fs) {
        Fragment first = fs.get(0);
        // A first fragment without meta, such as an end packet that arrives with no begin packet
        // before it, stops processing here.
        if (first.meta == null) {
            Logging.d(Constants.TAG + "model", "processFragmentsComplete meta is null!");
            return;
        }

        if (first.meta.isBinary()) {
            return;
        }
        if (first.meta.isJson()) {
            Logging.d(Constants.TAG + "model", "fragment.meta, type:"
                    + first.meta.type);
            String json = new String(copyBytes(first.data, first.offset, first.length),
                    StandardCharsets.UTF_8);
            if (detector != null) {
                detector.onTextMessage(json);
            }
        }
    }

    /**
     * Returns true once every packet has been handed to room, and false for a null file or when
     * reading or sending throws; extra is sent as its decimal text in the [E] field.
     */
    public boolean sendFileFragments(BaiduRtcRoom room, File file, int extra) {

        if (file == null) {
            return false;
        }

        String fileName = file.getName();

        MessageMeta info = MessageMeta.ofBinary(fileName);
        info.extra = extra + "";
        String meta = info.toString();
        byte[] metaBy = meta.getBytes(StandardCharsets.UTF_8);

        long fileSize = file.length();
        // Count is (file - 1)/64000 + 1, as the meta rides in extra room of the first packet: a
        // 100,000-byte file gives 2 packets, carrying 64,000 and then 36,000 file bytes, and a
        // 64,000-byte file one.
        int packetCount = (int) ((fileSize - 1) / MAX_PAYLOAD_SIZE) + 1;

        try (FileInputStream in = new FileInputStream(file)) {
            for (int i = 0; i < packetCount; i++) {
                boolean isFirst = (i == 0);
                boolean isLast = (i == packetCount - 1);
                // Each buffer is sized for a full read plus the header and, in the first packet,
                // the meta bytes.
                byte[] pkt = new byte[MAX_PAYLOAD_SIZE + 1 + (isFirst ? metaBy.length : 0)];

                // Only the first packet sets begin and only the last sets end; a one-packet file
                // sets both, which is what onDataReceived needs to deliver it at once.
                pkt[0] = buildHeader(1, isFirst ? 1 : 0, isLast ? 1 : 0, 0);
                int pos = 1;
                if (isFirst) {
                    System.arraycopy(metaBy, 0, pkt, pos, metaBy.length);
                    pos += metaBy.length;
                    Logging.d(Constants.TAG + "model", "sendMultiPacket, meta:" + meta + ",pos:" + pos);
                }

                // A full read sends the buffer as it is; a shorter read, as in the last packet, is
                // trimmed to pos + byteRead so no unused bytes go out.
                int byteRead = in.read(pkt, pos, MAX_PAYLOAD_SIZE);
                if (byteRead == MAX_PAYLOAD_SIZE) {
                    room.sendDataMessage2(pkt, 0, true);
                } else {
                    pkt = AgentMessageChannel.copyBytes(pkt, 0, pos + byteRead);
                    room.sendDataMessage2(pkt, 0, true);
                    Logging.d(Constants.TAG + "model", "sendMultiPacket, byteRead:" + byteRead);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the {width, height} to scale to, or the original size when the image has fewer than
     * 1280 * 1280 pixels or the file is under 4,000,000 bytes. Otherwise width becomes 1280 for
     * landscape or square images and 720 for portrait ones, and height keeps the aspect ratio:
     * 4000x3000 gives 1280x960, and 3000x4000 gives 720x960.
     */
    public int[] computeTargetScale(long fileSize, int mOriginWidth, int mOriginHeight) {
        int targetSize = TARGET_LONG_SIDE * TARGET_LONG_SIDE;// pixel count limit
        int originSize = mOriginWidth * mOriginHeight;
        Logging.d(Constants.TAG + "model", "getTargetScale targetSize:" + targetSize + ","
                + originSize + ", size:"
                + mOriginWidth + "x"
                + mOriginHeight);

        if (originSize < targetSize) {
            return new int[] {mOriginWidth, mOriginHeight};
        }

        if (fileSize < MAX_SCALE_FILE_SIZE) {
            return new int[] {mOriginWidth, mOriginHeight};
        }

        int w, h;
        if (mOriginWidth >= mOriginHeight) {
            w = TARGET_LONG_SIDE;
            h = (int) (TARGET_LONG_SIDE * mOriginHeight * 1.0F / mOriginWidth);
        } else {
            w = TARGET_SHORT_SIDE;
            h = (int) (TARGET_SHORT_SIDE * mOriginHeight * 1.0F / mOriginWidth);
        }

        Logging.d(Constants.TAG + "model", "getTargetScale origin:" + mOriginWidth
                + "x" + mOriginHeight
                + ", target:" + w + "x" + h
                + ", scale:" + h * 1.0F / mOriginHeight);
        return new int[] {w, h};
    }

    /*
     * scale image, then send to agent
     * */
    public void uploadScaledImage(String filePath, String tmp, int sessionid,
                                  BaiduRtcRoom room) {
        // Any failure in decoding, writing or sending is caught and only printed, so the caller
        // gets no result; sessionid is sent as the file's extra value.
        try {
            File file = new File(filePath);
            FileOutputStream fOut = null;
            File f = new File(tmp);
            // Creates the tmp directory if it is missing; outputFileName is built by plain
            // concatenation, so tmp must end with a path separator for the file to land inside
            // that directory.
            if (!f.exists()) {
                f.mkdirs();
            }
            Bitmap originBitmap = BitmapFactory.decodeFile(filePath);
            int mOriginWidth = originBitmap.getWidth();
            int mOriginHeight = originBitmap.getHeight();
            Logging.d(Constants.TAG + "model", "asyncUploadFile, origin size:"
                    + mOriginWidth + "x"
                    + mOriginHeight);
            int[] targetSize = computeTargetScale(file.length(), mOriginWidth, mOriginHeight);
            // An image that needs no scaling is sent as the original file, in its own format.
            if (targetSize.length == 2 && (targetSize[0] == mOriginWidth
                    && targetSize[1] == mOriginHeight)) {
                sendFileFragments(room, file, sessionid);
                Logging.d(Constants.TAG + "model", "asyncUploadFile, not scale, success!");
                return;
            }

            // 按宽度比例等比缩放
            float scaleWidth;
            // The width ratio is applied to both axes to keep the aspect ratio; scaling a
            // 4000-pixel width to 1280 gives 0.32.
            scaleWidth = targetSize[0] * 1.0F / mOriginWidth;
            // 实例化matrix
            Matrix matrix = new Matrix();
            // 设置长度比例
            matrix.postScale(scaleWidth, scaleWidth);
            Bitmap resultBitmap = Bitmap.createBitmap(originBitmap, 0, 0, mOriginWidth,
                    mOriginHeight, matrix, false);
            String outputFileName = tmp + file.getName() + (".jpeg");// jpeg

            Logging.d(Constants.TAG + "model", "asyncUploadFile, dest:" + tmp
                    + ",outputFileName:" + outputFileName
                    + ", target:" + targetSize[0] + "x"
                    + targetSize[1]);

            fOut = new FileOutputStream(outputFileName);
            // Writes JPEG at quality 90; both bitmaps are recycled only after the stream is
            // closed.
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);// jpeg type
            fOut.close();
            originBitmap.recycle();
            resultBitmap.recycle();
            file = new File(outputFileName);
            sendFileFragments(room, file, sessionid);
            // The scaled copy is deleted after sending, and ret only goes to the log.
            boolean ret = file.delete();
            Logging.d(Constants.TAG + "model", "asyncUploadFile, success, ret:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
