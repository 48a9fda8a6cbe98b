/*
 * Persists the media attached to chat messages. It holds the table schema, its upgrade steps, and
 * a record that stores enums by name and structured elements as JSON. Setting embedded data does
 * three things: it derives an aspect ratio from the image bounds, stores the JSON, and starts
 * building a mini thumbnail. The thumbnail callback later writes the thumbnail path and saves the
 * record when it is already stored. getFileLocalPath clears and saves a path whose file no longer
 * exists. Setters only change values, and saving goes through an ObjectContext.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.EmbeddedResource;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.utils.ImageHelper;

import java.io.File;
import java.util.Hashtable;

public class MediaItemRecord extends DatabaseRecord {
    public static final ElvavoTable table = ElvavoTable.MediaItem;
    private static final String tableName = table.getTableName();
    private static final String simpleName = MediaItemRecord.class.getSimpleName();

    protected MediaItemRecord() {

    }

    protected static void createTable(SQLiteDatabase db) {
        // messageId refers to a messageId in the chat message table.
        String SQL = "CREATE TABLE " + tableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "messageId VARCHAR REFERENCES " + ElvavoTable.ChatMessage.getTableName() + "(messageId),"
                + "ephemearlTtl INTEGER,"
                + "fileLocalPath VARCHAR,"
                + "roomId VARCHAR,"
                + "type VARCHAR,"
                + "embeddedFile VARCHAR,"
                + "embeddedData VARCHAR,"
                + "embeddedResource VARCHAR,"
                + "thumbnail VARCHAR,"
                + "embeddedMediaAspect REAL"
                + ");";

        try {
            db.execSQL(SQL);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBMediaItem", e);
        }
    }

    /**
     * Upgrade step. If the column already exists, the error is logged and the step has no effect.
     */
    protected static void addEmbeddedMediaAspectColumn(SQLiteDatabase db) {
        try {
            SQLiteStatement statement = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN embeddedMediaAspect REAL");
            statement.execute();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable104 - ", e);
        }
    }

    /**
     * Upgrade step for tables created before messageId was indexed. createIndexes also adds this
     * index for new tables.
     */
    protected static void addMessageIdIndex(SQLiteDatabase db) {
        try {
            db.execSQL(AppDatabase.createIndexSql(tableName, "messageId"));
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable107 - ", e);
        }
    }

    /**
     * Upgrade step. A repeat run only logs the error from the ALTER.
     */
    protected static void addThumbnailColumn(SQLiteDatabase db) {
        try {
            SQLiteStatement updateTable = db.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN thumbnail VARCHAR");
            updateTable.execute();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable120 - ", e);
        }
    }

    /**
     * Add index of table mediaItem.
     *
     * @param db : SQLiteDatabase
     */
    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "type"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "messageId"));
    }

    public String getMessageId() {
        return readValue("messageId");
    }

    public void setMessageId(String messageId) {
        setValue("messageId", messageId);
    }

    public int getEphemeralTtl() {
        // A missing TTL reads as 0.
        Integer ttl = getInteger("ephemearlTtl");
        return ttl == null ? 0 : ttl;
    }

    public void setEphemeralTtl(int ephemeralTtl) {
        setValue("ephemearlTtl", ephemeralTtl);
    }

    public String getFileLocalPath() {
        // Reading has a side effect. When the stored path no longer names a regular file, the
        // column is cleared, the record is saved at once through a new ObjectContext, and null is
        // returned. If clearing throws UnsupportedOperationException, the error is logged and the
        // save still runs.
        String filePath = readValue("fileLocalPath");
        if (filePath != null) {
            File file = new File(filePath);
            if (!file.isFile()) {
                ObjectContext context = new ObjectContext();
                context.cacheObject(this);

                try {
                    setFileLocalPath(null);
                } catch (UnsupportedOperationException e) {
                    ElvavoLog.error(simpleName, e.toString());
                }

                context.saveAll();
                filePath = null;
            }
        }
        return filePath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        setValue("fileLocalPath", fileLocalPath);
    }

    public String getRoomId() {
        return readValue("roomId");
    }

    public void setRoomId(String roomId) {
        setValue("roomId", roomId);
    }

    public IM800Message.MessageContentType getType() {
        String type = readValue("type");
        // A missing type reads as normal.
        return type != null ? IM800Message.MessageContentType.fromString(type) : IM800Message.MessageContentType.normal;
    }

    public void setType(IM800Message.MessageContentType type) {
        // The enum name is stored and read back with fromString.
        setValue("type", type == null ? null : type.name());
    }

    public MessageElementFactory.EmbeddedFileElement getEmbeddedFile() {
        String data = readValue("embeddedFile");
        return data == null ? null : MessageElementFactory.EmbeddedFileElement.fromJson(data);
    }

    public void setEmbeddedFile(MessageElementFactory.EmbeddedFileElement embeddedFile) {
        setValue("embeddedFile", embeddedFile == null ? null : embeddedFile.toJsonString());
    }

    public MessageElementFactory.EmbeddedDataElement getEmbeddedData() {
        String data = readValue("embeddedData");
        return data == null ? null : MessageElementFactory.EmbeddedDataElement.fromJson(data);
    }

    /**
     * The order matters. decodeMediaAspect reads getType, so setType must be called before this,
     * or the aspect is stored as 0. The thumbnail is started last, and its callback may set the
     * thumbnail column later.
     */
    public void setEmbeddedData(MessageElementFactory.EmbeddedDataElement embeddedData) {
        // Decode embedded data to get the aspect ratio and save it
        float aspect = decodeMediaAspect(embeddedData);
        setEmbeddedMediaAspect(aspect);

        setValue("embeddedData", embeddedData == null ? null : embeddedData.toJsonString());

        loadMiniThumbnail(embeddedData);
    }

    public String getThumbnail() {
        return readValue("thumbnail");
    }

    public void setThumbnail(String thumbnail) {
        // Null and empty input are both stored as an empty string, never NULL.
        setValue("thumbnail", TextUtils.isEmpty(thumbnail) ? "" : thumbnail);
    }

    private void loadMiniThumbnail(MessageElementFactory.EmbeddedDataElement embeddedData) {
        if (embeddedData != null) {
            String data = embeddedData.getData();

            // No thumbnail work starts when the element or its data is missing or empty.
            if (!TextUtils.isEmpty(data)) {
                ImageHelper.processBase64ImageData(data, new ImageCacheCallback());
            }
        }
    }

    private float decodeMediaAspect(MessageElementFactory.EmbeddedDataElement embeddedData) {
        float aspect = 0.0f;

        IM800Message.MessageContentType contentType = getType();

        // Only image and video content get a ratio. Every other type, and a null element, keeps 0.
        if(embeddedData != null && (contentType == IM800Message.MessageContentType.video || contentType == IM800Message.MessageContentType.image)) {
            // Only extracting aspect ration for contentType == video/image
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            String data = embeddedData.getData();

            if (data != null) {
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Multiplying by 1.0f forces float division, so 640 by 480 gives about 1.333
                // rather than 1.
                aspect = 1.0f * options.outWidth / options.outHeight;

                // A ratio that is not positive is logged and stored as 0, the same value used when
                // nothing was decoded.
                if(aspect <= 0.0f) {
                    ElvavoLog.error(simpleName, "Failed to decode aspect ration from embedded data! Message ID = " + getMessageId());
                    aspect = 0.0f;
                }
            } else {
                ElvavoLog.error(simpleName, "Missing EmbeddedData.data! Message ID = " + getMessageId());
            }
        }

        return aspect;
    }

    private void setEmbeddedMediaAspect(float embeddedMediaAspect) {
        setValue("embeddedMediaAspect", embeddedMediaAspect);
    }

    public EmbeddedResource getEmbeddedResource() {
        String data = readValue("embeddedResource");

        if (data == null) {
            return null;
        } else {
            if (getType() != null) {
                // The three named content types have their own resource parsers. Any other type
                // uses the generic EmbeddedResource parser.
                switch (getType()) {
                    case youtube:
                        return MessageElementFactory.YoutubeResource.fromJson(data);
                    case youku:
                        return MessageElementFactory.YoukuResource.fromJson(data);
                    case itunes:
                        return MessageElementFactory.ITunesResource.fromJson(data);
                    default:
                        return EmbeddedResource.fromJson(data);
                }
            }

            return EmbeddedResource.fromJson(data);
        }
    }

    public void setEmbeddedResource(EmbeddedResource embeddedResource) {
        setValue("embeddedResource", embeddedResource == null ? null : embeddedResource.toJsonString());
    }

    public float getEmbeddedMediaAspect() {
        // Returns 0 when the column is absent. decodeMediaAspect also stores 0 when no ratio could
        // be found.
        return getFloat("embeddedMediaAspect",0.0f);
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    /**
     * Being an inner class, the callback writes to the record that started the thumbnail work.
     */
    private class ImageCacheCallback implements ImageHelper.ImageCallback {

        @Override
        public boolean onImageProcessed(boolean success, String source, Hashtable<ImageHelper.ImageCacheType, File> hashtable, boolean fromBitmapLoader) {
            if (success && hashtable != null) {
                File thumbnail = hashtable.get(ImageHelper.ImageCacheType.MINI);

                if (thumbnail != null) {
                    setThumbnail(thumbnail.getAbsolutePath());
                    // A record not yet stored is not saved here, so it is never written before its
                    // own first save.
                    if (isNew()) {
                        // a record not stored yet takes the path into its own first save
                        return fromBitmapLoader;
                    }

                    // Save
                    ObjectContext context = new ObjectContext();
                    context.cacheObject(MediaItemRecord.this);
                    context.saveAll();
                }
            }

            // The callback returns fromBitmapLoader unchanged on every path.
            return fromBitmapLoader;
        }

        @Override
        public boolean isCancelled() {
            // The work is never reported as cancelled.
            return false;
        }
    }
}
