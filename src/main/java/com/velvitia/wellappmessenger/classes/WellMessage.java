/*
 * Holds one chat message as a mutable bean and lets Android pass it between components as a
 * Parcelable. Three nested enums give message kind, delivery state and delimiter kind stable
 * integer codes, and each fromInt maps a code back to a constant, falling back to a default for
 * unknown input. writeToParcel and the private Parcel constructor must stay in lockstep: they move
 * booleans, longs, enum codes, strings and the two users as fixed-length arrays in the same order.
 * A second set of fields (text, id, uid, direction, status, sent flag) is filled only by the
 * public constructors and setters and never travels through a parcel.
 */
package com.velvitia.wellappmessenger.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that represents a chat message.
 */
public class WellMessage implements Parcelable {

	public static final int STATUS_SENDING = 1;
	/**
	 * Constants named with _INCOMING use codes 20 to 28; the others use 0 to 9.
	 */
	public enum MESSAGE_TYPE {
		DELIMITER(0),
		TEXT(1),
		IMAGE(2),
		VIDEO(3),
		AUDIO(4),
		GEO(5),
		CONTACT(6),
		GROUP(7),
		TWITTER_LINK_PREVIEW(8),
        MUSIC(9),
		TEXT_INCOMING(20),
		IMAGE_INCOMING(21),
		VIDEO_INCOMING(22),
		AUDIO_INCOMING(23),
        MUSIC_INCOMING(28);

		private final int value;

		MESSAGE_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Maps an incoming variant to its outgoing counterpart's code and returns every other
		 * value unchanged. For example, AUDIO_INCOMING (23) gives AUDIO's 4, and GEO (5) stays 5.
		 * VIDEO_INCOMING has no branch here, so it keeps 22.
		 */
		public int getConvertedValue() {
			if (value == TEXT_INCOMING.getValue()) {
				return TEXT.getValue();
			}
			else if (value == AUDIO_INCOMING.getValue()) {
				return AUDIO.getValue();
			}
			else if (value == IMAGE_INCOMING.getValue()) {
				return IMAGE.getValue();
			}
            else if (value == MUSIC_INCOMING.getValue()) {
                return MUSIC.getValue();
            }
			return value;
		}

		// returns mediatype from int
		public static MESSAGE_TYPE fromInt(int type){
			// Each listed code returns the constant whose getValue equals it. Any other code, 0
			// and negatives included, falls to DELIMITER, so every constant round-trips through
			// getValue and fromInt.
			switch(type){
				case 1: return TEXT;
				case 2: return IMAGE;
				case 3: return VIDEO;
				case 4: return AUDIO;
				case 5: return GEO;
				case 6: return CONTACT;
				case 7: return GROUP;
				case 8: return TWITTER_LINK_PREVIEW;
                case 9: return MUSIC;
				case 20: return TEXT_INCOMING;
				case 21: return IMAGE_INCOMING;
				case 22: return VIDEO_INCOMING;
				case 23: return AUDIO_INCOMING;
                case 28: return MUSIC_INCOMING;
				default: return DELIMITER;
			}
		}
	};

	public enum DELIVERY_STATUS {
		CREATE(0),
		SEND(1),
		NO_STATUS(2),
		DELIVERED(3),
		READ(4),
		PLAYBACK(5);

		private final int value;

		DELIVERY_STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		// returns delivery status from int
		public static DELIVERY_STATUS fromInt(int status){
			// Unknown codes fall back to CREATE, the same constant that code 0 gives, so a bad
			// stored status reads back as a freshly created message rather than throwing.
			switch(status){
				case 0: return CREATE;
				case 1: return SEND;
				case 2: return NO_STATUS;
				case 3: return DELIVERED;
				case 4: return READ;
				case 5: return PLAYBACK;
				default: return CREATE;
			}
		}
	};

	public enum DELIMITER_TYPE {
		NOTYPE(0),
		DATE(1);

		private final int value;

		DELIMITER_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		// returns delimiter type from int
		public static DELIMITER_TYPE fromInt(int type){
			// Only code 1 maps to DATE; every other code, valid or not, reads as NOTYPE.
			switch (type) {
				case 1: return DATE;
				default: return NOTYPE;
			}
		}
	};

    /**
     * createFromParcel delegates to the private Parcel constructor, which reads fields in exactly
     * the order writeToParcel wrote them.
     */
    public static final Creator<WellMessage> CREATOR = new Creator<WellMessage>() {
        @Override
        public WellMessage createFromParcel(Parcel source) {
            return new WellMessage(source);
        }

        @Override
        public WellMessage[] newArray(int size) {
            return new WellMessage[size];
        }
    };

	/**
	 * Neither id is assigned by any constructor, so both stay 0 until their setters run; both are
	 * parceled.
	 */
	private long messageGlobalId;
	private long messageLocalId;
	/**
	 * No constructor sets messageType, deliveryStatus or delimiterType, so all three must be
	 * assigned before writeToParcel, which calls getValue on each.
	 */
	private MESSAGE_TYPE messageType;
	private DELIVERY_STATUS deliveryStatus;
    private User sender;
    private User recipient;
	private String messageTextData;
	/**
	 * Parceled as a long together with the two message ids and fileId.
	 */
	private long imagePreviewId;
	private String imagePreviewPath; // local path to preview
	private String imagePreviewSHA1;
	private long fileId;
	private String filePath; // local path to file
	private String fileSHA1;
	private String createdAt;
	private boolean linkPreviewLoaded;
	private boolean incomingMessage;
	private DELIMITER_TYPE delimiterType;

	// previewId
	private String previewKeyHex;
	private String previewIvHex;

	// fileId
	private String fileKeyHex;
	/**
	 * fileKeyHex and fileIvHex fill string slots 8 and 9, and publicKeySHA1 fills slot 10.
	 */
	private String fileIvHex;
	private String publicKeySHA1;

    /**
     * These fields are not parceled, and the Parcel constructor skips init, so a copy from
     * a parcel holds Java defaults here (null, 0, false).
     */
    private String message_text;
    private int message_status;
    public String created;
    private boolean is_from;
    private long id;
    private long uid;
    private boolean wasSent;

    /**
     * Returns a fixed 40 that does not follow the enum; the largest MESSAGE_TYPE code, 28, is
     * below it.
     */
    public static int getCountMessageTypes() {
        return 40;
    }

    public String getPreviewKeyHex() {
        return previewKeyHex;
    }

    public void setPreviewKeyHex(String previewKeyHex) {
        this.previewKeyHex = previewKeyHex;
    }

    public String getPreviewIvHex() {
        return previewIvHex;
    }

    public void setPreviewIvHex(String previewIvHex) {
        this.previewIvHex = previewIvHex;
    }

    public String getFileKeyHex() {
        return fileKeyHex;
    }

    public void setFileKeyHex(String fileKeyHex) {
        this.fileKeyHex = fileKeyHex;
    }

    public String getFileIvHex() {
        return fileIvHex;
    }

    public void setFileIvHex(String fileIvHex) {
        this.fileIvHex = fileIvHex;
    }

    public String getPublicKeySHA1() {
        return publicKeySHA1;
    }

    public void setPublicKeySHA1(String publicKeySHA1) {
        this.publicKeySHA1 = publicKeySHA1;
    }


    /**
	 * Creates a message with default values.
	 */
	public WellMessage() {
		// Only the legacy fields are set; typed fields such as messageType keep Java defaults
		// (null) until their setters run.
		init();
	}

	/**
	 * Creates a message with default values and sets uid, id, text and direction.
	 */
	public WellMessage(long uid, long id, String message_text, boolean is_from) {
		// init runs first, so its zeros for id and uid are overwritten by the arguments below, not
		// the other way round.
		this.init(); // Initializes the message

        this.uid = uid;
		this.id = id;
		this.message_text = message_text;
		this.is_from = is_from;
	}

	/**
	 * Same as the four-argument constructor plus created; the parceled createdAt field is left
	 * null.
	 */
	public WellMessage(long uid, long id, String message_text, boolean is_from, String created) {
		this.init(); // Initializes the message

		this.uid = uid;
		this.id = id;
		this.message_text = message_text;
		this.is_from = is_from;
		this.created = created;
	}

	public long getMessageGlobalId() {
		return messageGlobalId;
	}

	public void setMessageGlobalId(long messageGlobalId) {
		this.messageGlobalId = messageGlobalId;
	}

	public long getMessageLocalId() {
		return messageLocalId;
	}

	public void setMessageLocalId(long messageLocalId) {
		this.messageLocalId = messageLocalId;
	}

	public void setMessageType(MESSAGE_TYPE messageType) {
		this.messageType = messageType;
	}

	public MESSAGE_TYPE getMessageType() {
		return messageType;
	}

	public void setDelimiterType(DELIMITER_TYPE delimiterType) {
		this.delimiterType = delimiterType;
	}

	public DELIMITER_TYPE getDelimiterType() {
		return delimiterType;
	}

	public DELIVERY_STATUS getDeliveryStatus() {
		return deliveryStatus;
	}

	public void setDeliveryStatus(DELIVERY_STATUS deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
	}

	public User getSender() {
		return sender;
	}

	public void setSender(User sender) {
		this.sender = sender;
	}

	public User getRecipient() {
		return recipient;
	}

	public void setRecipient(User recipient) {
		this.recipient = recipient;
	}

	public String getMessageTextData() {
		return messageTextData;
	}

	public void setMessageTextData(String messageTextData) {
		this.messageTextData = messageTextData;
	}

	public long getImagePreviewId() {
		return imagePreviewId;
	}

	public void setImagePreviewId(long imagePreviewId) {
		this.imagePreviewId = imagePreviewId;
	}

	public String getImagePreviewPath() {
		return imagePreviewPath;
	}

	public void setImagePreviewPath(String imagePreviewPath) {
		this.imagePreviewPath = imagePreviewPath;
	}

	public String getImagePreviewSHA1() {
		return imagePreviewSHA1;
	}

	public void setImagePreviewSHA1(String imagePreviewSHA1) {
		this.imagePreviewSHA1 = imagePreviewSHA1;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileSHA1() {
		return fileSHA1;
	}

	public void setFileSHA1(String fileSHA1) {
		this.fileSHA1 = fileSHA1;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public boolean isLinkPreviewLoaded() {
		return linkPreviewLoaded;
	}

	public void setLinkPreviewLoaded(boolean linkPreviewLoaded) {
		this.linkPreviewLoaded = linkPreviewLoaded;
	}

	public boolean isIncomingMessage() {
		return incomingMessage;
	}

	public void setIncomingMessage(boolean incomingMessage) {
		this.incomingMessage = incomingMessage;
	}

    /**
     * Reads the legacy message_text, which is separate from messageTextData; only messageTextData
     * is parceled.
     */
    public String getText() {
        return message_text;
    }

    public long getUid() {
        return uid;
    }

    public boolean isFrom() {
        return is_from;
    }

    public boolean getWasSent() {
        return this.wasSent;
    }

    public int getMessageStatus() {
        return this.message_status;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the legacy id, which is distinct from messageLocalId and messageGlobalId.
     */
    public long id() {
        return id;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setWasSent(Boolean sent) {
        this.wasSent = sent;
    }

    public void setText(String message)
    {
        this.message_text = message;
    }

    //////////////////////////////////////////////

	private void init() {
		// message_text and created are not touched here, so they stay null unless a constructor or
		// setter assigns them.
		this.id = 0;
		this.is_from = false;
		this.wasSent = false;
		this.uid = 0;
		this.message_status = 0;
	}

    /**
     * Check the format of Tweets
     *
     * @param url the link for a tweet
     * @return true, if the link is valid
     */
    public static boolean isTwitterStatusLink(String url) {

        Pattern p = Pattern.compile("^https:\\/\\/twitter.com\\/[\\w]*\\/status\\/[\\d]*");
        Matcher m = p.matcher(url.trim());
        if (m.matches()) {
            return true;
        }

        return false;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Writes five arrays in a fixed order: 2 booleans as bytes (1 or 0), 4 longs, 3 enum codes, 11
     * strings, then sender and recipient as a typed array. The Parcel constructor reads them back
     * by position, so adding a field means growing the matching array here and its length and
     * index there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // bool
        dest.writeByteArray(new byte[] {
                                (byte) (this.incomingMessage ? 1 : 0),
                                (byte) (this.linkPreviewLoaded ? 1 : 0)
                            });

        // long, long, file, preview
        dest.writeLongArray(new long[] {
                                this.messageGlobalId,
                                this.messageLocalId,
                                this.fileId,
                                this.imagePreviewId
                            });

        // message type, delivery status, delimiter type
        dest.writeIntArray(new int[]{
                                this.messageType.getValue(),
                                this.deliveryStatus.getValue(),
                                this.delimiterType.getValue()
                            });

        // strings
        dest.writeStringArray(new String[] {
                                this.messageTextData,
                                this.fileSHA1,
                                this.filePath,
                                this.imagePreviewSHA1,
                                this.imagePreviewPath,
                                this.createdAt,
                                this.previewKeyHex,
                                this.previewIvHex,
                                this.fileKeyHex,
                                this.fileIvHex,
                                this.publicKeySHA1
                            });

        // User: sender, recipient
        User[] array = new User[2];
        array[0] = this.sender;
        array[1] = this.recipient;
        // writeTypedArray writes a null marker for a missing entry, so sender or recipient may be
        // null and is read back as null.
        dest.writeTypedArray(array, 0);
    }
    /**
     * The array lengths here (2, 4, 3, 11, 2) must equal the lengths written, since Parcel's read
     * array methods throw when the stored length differs.
     */
    private WellMessage(Parcel source) {
        // bool
        byte[] bArr = new byte[2];
        source.readByteArray(bArr);
        // Any byte other than 1 reads as false.
        this.incomingMessage = bArr[0] == 1;
        this.linkPreviewLoaded = bArr[1] == 1;

        // long, long, file, preview
        long[] longArr = new long[4];
        source.readLongArray(longArr);
        this.messageGlobalId = longArr[0];
        this.messageLocalId = longArr[1];
        this.fileId = longArr[2];
        this.imagePreviewId = longArr[3];

        // int
        int[] intArr = new int[3];
        source.readIntArray(intArr);
        // Unknown codes become the fromInt defaults (DELIMITER, CREATE, NOTYPE) instead of
        // failing.
        this.messageType = MESSAGE_TYPE.fromInt(intArr[0]);
        this.deliveryStatus = DELIVERY_STATUS.fromInt(intArr[1]);
        this.delimiterType = DELIMITER_TYPE.fromInt(intArr[2]);

        // strings
        String[] stringArr = new String[11];
        source.readStringArray(stringArr);
        this.messageTextData = stringArr[0];
        this.fileSHA1 = stringArr[1];
        this.filePath = stringArr[2];
        this.imagePreviewSHA1 = stringArr[3];
        this.imagePreviewPath = stringArr[4];
        this.createdAt = stringArr[5];
        this.previewKeyHex = stringArr[6];
        this.previewIvHex = stringArr[7];
        this.fileKeyHex = stringArr[8];
        this.fileIvHex = stringArr[9];
        this.publicKeySHA1 = stringArr[10];

        // User
        User[] array = new User[2];
        // Each non-null entry is rebuilt through User.CREATOR, in the order sender, recipient.
        source.readTypedArray(array, User.CREATOR);
        this.sender = array[0];
        this.recipient = array[1];
    }
}
