/*
 * Hands a mail to an external message engine by dropping files into a spool directory, by default
 * data/ext under the groupware home. Callers set sender, recipients, subject, content and
 * attachments through the setters, then call send(). send() writes the body file, moves each
 * attachment into the directory and writes a .msg file of KEY=value lines that refers to both. It
 * finally creates an empty file of the same name in the snap subdirectory. Both generated names
 * share one timestamp and random suffix, which ties the body, the attachments and the marker to
 * their .msg file.
 */
package com.hs.frmwk.adapters.rmengine;

import com.hs.frmwk.hnet.util.FileUtils;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RMMailSender {

    private static final String adminUserId = "000000001";

    /**
     * Both formats are shared statics and not thread-safe, so send() uses them only inside a lock
     * on the class.
     */
    private final static DateFormat dateFormat =
        new SimpleDateFormat("yyyyMMddHHmm");
    private final static NumberFormat numFormat =
        new DecimalFormat("00000000000000");

    private final static int RM_MSG_TYPE_MAIL = 2;
    private final static int RM_APP_TYPE_MAIL = 1;

    private static String groupwareHomePath =
            System.getProperty("jhoms.user.home") + File.separator + "hip";

    /**
     * Runs once per class load: bizflow.gw.home, when set, replaces the default built from
     * jhoms.user.home plus hip.
     */
    static
    {
        String prop = System.getProperty("bizflow.gw.home");
        if (null != prop) {
            groupwareHomePath = prop;
        }
    }

    /**
     * Computed per instance from groupwareHomePath, so it already reflects the static override;
     * setRmExtPath replaces it.
     */
    private String rmExtPath =
        new StringBuffer(groupwareHomePath).
        append(File.separatorChar).
        append("data").
        append(File.separatorChar).
        append("ext").toString();

    private String rmExtSnapPath =
        new StringBuffer(rmExtPath).
        append(File.separatorChar).
        append("snap").toString();
    private String senderId = null;
    private String senderEmpCode = null;
    private String communityId = "001000000";
    private String subject = "";
    private String [] toList = null;
    private int toListSize = 0;

    private String content = "";

    private ArrayList attachmentNames = null;
    private ArrayList attachmentFiles = null;
    private int attachmentCount = 0;

    private String outEncoding = null;

    public RMMailSender() {

    }

    public void setOutEncoding(String outEncoding) {
        this.outEncoding = outEncoding;
    }

    public String getOutEncoding() {
        return outEncoding;
    }

    public void send() throws IOException {

        // senderId wins when both are set; send fails before touching any file only when both are
        // null.
        String senderInfo = (null != senderId) ? senderId : senderEmpCode;
        if (null == senderInfo) {
            throw new RuntimeException("Sender ID or Sender EmpCode is not set!");
        }

        if (toListSize == 0) {
            throw new RuntimeException("No recipient has been set!");
        }

        String msgInfoFileName = null;
        String msgBodyFileName = null;

        String now;
        String rndStr;
        // now has 12 digits and rndStr is zero-padded to at least 14, so an info name such as
        // 2_<now>_<rnd>.msg is 33 characters, the buffer's initial size. The body name is
        // 0<now>_<rnd>.
        synchronized (RMMailSender.class) {
            now = dateFormat.format(new Date());
            rndStr = numFormat.format(NumberUtils.getRandomAsBigInteger(45).longValue());
        }

        StringBuffer sbuf = new StringBuffer(33);
        sbuf.append(RM_MSG_TYPE_MAIL).append('_').append(now).append('_').append(rndStr).append(".msg");
        msgInfoFileName = sbuf.toString();

        sbuf.delete(0, sbuf.length());
        sbuf.append('0').append(now).append('_').append(rndStr);
        msgBodyFileName = sbuf.toString();

        File rmExtDir = new File(rmExtPath);
        File rmExtSnapDir = new File(rmExtSnapPath);

        if (!rmExtDir.isDirectory()) {
            throw new RuntimeException("RM ext directory doesn't exist: " + rmExtDir);
        }
        // The ext directory must already exist, but the snap subdirectory is created on demand.
        if (!rmExtSnapDir.isDirectory() && !rmExtSnapDir.mkdirs()) {
            throw new RuntimeException("RM ext/snap directory doesn't exist: " + rmExtSnapDir);
        }
        int i = 0;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        OutputStreamWriter osw = null;
        PrintWriter pw = null;
        try {
            File msgBodyFile = new File(rmExtDir, msgBodyFileName);
            fos = new FileOutputStream(msgBodyFile);
            bos = new BufferedOutputStream(fos);
            // A null encoding falls back to the platform default charset; an unknown name throws
            // UnsupportedEncodingException, which is an IOException and is rethrown.
            if (outEncoding == null) {
                osw = new OutputStreamWriter(bos);
            }
            else {
                osw = new OutputStreamWriter(bos, outEncoding);
            }
            pw = new PrintWriter(osw);

            pw.print(content);

            pw.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            // Closing the PrintWriter closes the whole chain, and exceptions from the later closes
            // are swallowed. Nulling each variable keeps the second write's finally block from
            // closing these streams again if that write fails before reassigning them.
            if (null != pw) {
                try {pw.close(); pw = null;} catch (Exception e) {}
            }
            if (null != osw) {
                try {osw.close(); osw = null;} catch (Exception e) {}
            }
            if (null != bos) {
                try {bos.close(); bos = null;} catch (Exception e) {}
            }
            if (null != fos) {
                try {fos.close(); fos = null;} catch (Exception e) {}
            }
        }

        ArrayList destAttachFiles = null;
        // Each attachment is moved, not copied, to 0ATT_<index>_<info name><extension>; for
        // report.pdf at index 0 that is 0ATT_0_2_<now>_<rnd>.msg.pdf.
        for (i = 0; i < attachmentCount; i++) {
            if (null == destAttachFiles) {
                destAttachFiles = new ArrayList();
            }
            File attach = (File)attachmentFiles.get(i);
            String destFileName = new StringBuffer("0ATT_").
                append(i).
                append('_').
                append(msgInfoFileName).
                append(getExtension(attach)).
                toString();
            File dest = new File(rmExtDir, destFileName);
            FileUtils.renameTo(attach, dest);
            destAttachFiles.add(dest);
        }

        try {
            File msgInfoFile = new File(rmExtDir, msgInfoFileName);
            fos = new FileOutputStream(msgInfoFile);
            bos = new BufferedOutputStream(fos);
            if (outEncoding == null) {
                osw = new OutputStreamWriter(bos);
            }
            else {
                osw = new OutputStreamWriter(bos, outEncoding);
            }
            pw = new PrintWriter(osw);

            pw.print("APP=");
            pw.println(RM_APP_TYPE_MAIL);

            pw.print("SENDER_ID=");
            pw.println(senderInfo);

            pw.print("COMMUNITY_ID=");
            pw.println((null != communityId) ? communityId : "");

            pw.print("SUBJECT=");
            pw.println((null != subject) ? subject : "");

            pw.print("TO_ID=");
            // Recipients are written as one semicolon-separated line.
            pw.println(StringUtils.join(toList, ";"));

            pw.print("BODY_PHY_FILE_NAME=");
            pw.println(msgBodyFileName);

            pw.print("ATT_CNT=");
            pw.println(attachmentCount);

            // destAttachFiles and attachmentNames are parallel lists indexed alike; ATTN_i carries
            // the display name and ATTP_i the moved file's name inside the ext directory.
            for (i = 0; i < attachmentCount; ++i) {
                String name = (String)attachmentNames.get(i);
                File attachment = (File)destAttachFiles.get(i);

                pw.print(new StringBuffer("ATTN_").append(i).append('=').toString());
                pw.println(name);
                pw.print(new StringBuffer("ATTP_").append(i).append('=').toString());
                pw.println(attachment.getName());
            }
            pw.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            if (null != pw) {
                try {pw.close(); pw = null;} catch (Exception e) {}
            }
            if (null != osw) {
                try {osw.close(); osw = null;} catch (Exception e) {}
            }
            if (null != bos) {
                try {bos.close(); bos = null;} catch (Exception e) {}
            }
            if (null != fos) {
                try {fos.close(); fos = null;} catch (Exception e) {}
            }
        }

        // The empty marker is created only after the body, the attachments and the .msg file are
        // fully written and closed.
        try {
            File msgInfoSnapFile = new File(rmExtSnapDir, msgInfoFileName);
            fos = new FileOutputStream(msgInfoSnapFile);
            fos.close();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Keeps the snap path as <rmExtPath>/snap so both directories move together.
     */
    public void setRmExtPath(String rmExtPath) {
        this.rmExtPath = rmExtPath;
        this.rmExtSnapPath = new StringBuffer(this.rmExtPath).
            append(File.separatorChar).
            append("snap").
            toString();
    }

    public String getRmExtPath() {
        return rmExtPath;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderEmpCode(String senderEmpCode) {
        this.senderEmpCode = senderEmpCode;
    }

    public String getSenderEmpCode() {
        return senderEmpCode;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * toListSize is what send() checks, so an empty array makes send() throw for lack of
     * recipients.
     */
    public void setToList(String [] toList) {
        this.toList = toList;
        this.toListSize = this.toList.length;
    }

    public String [] getToList() {
        return this.toList;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return this.content;
    }

    public void addAttachment(File attachment) {
        addAttachment(attachment, attachment.getName());
    }

    /**
     * Names and files are appended to two parallel lists and counted together, so send() can pair
     * them by index.
     */
    public void addAttachment(File attachment, String name) {
        if (null == attachmentNames) {
            attachmentNames = new ArrayList();
        }
        if (null == attachmentFiles) {
            attachmentFiles = new ArrayList();
        }
        attachmentNames.add(name);
        attachmentFiles.add(attachment);
        attachmentCount++;
    }

    /**
     * Returns the text from the last dot on, dot included: archive.tar.gz gives .gz, and a name
     * without a dot gives an empty string.
     */
    private String getExtension(File f) {
        String name = f.getName();
        int offset = name.lastIndexOf('.');
        if (-1 != offset) {
            return name.substring(offset);
        }
        return "";
    }
}
