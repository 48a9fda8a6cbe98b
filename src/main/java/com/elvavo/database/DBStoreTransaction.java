/*
 * Records one store purchase in the StoreTransaction table and keeps two derived columns,
 * transactionSortingValue and myCollectionPriority, in step with the state it is given. Setting a
 * TransactionState stores its name and priority, and for ordinary transactions also fills a
 * purchase time and copies it into the sorting value. A transaction whose itemId equals its
 * transactionId counts as an item transaction; it gets a sorting value of 0 and a fresh purchase
 * time once the second id makes them equal. Names are kept as a JSON object string.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.json.JsonMapper;
import com.elvavo.store.StoreType;

import java.util.Map;

public class DBStoreTransaction extends DatabaseRecord {

    public static final ElvavoTable table = ElvavoTable.StoreTransaction;
    public static final String tableName = table.getTableName();


    /**
     * Each number is the myCollectionPriority written alongside the state: negative for
     * CheckedOut, Paid, ClaimedNotConsumed and Illegal, and 60 to 80 for the rest.
     */
    public enum TransactionState {
        CheckedOut(-100000),
        Paid(-90000),
        ClaimedNotConsumed(-80000),
        Illegal(-1),
        Claimed(70),
        ClaimedNotViewed(80),
        ClaimedViewing(80),
        DownloadAlready(60);

        private final int mMyCollectionPriority;

        TransactionState(int priority) {
            mMyCollectionPriority = priority;
        }

        public int getPriority() {
            return mMyCollectionPriority;
        }
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }


    /**
     * itemId, transactionState and transactionId are NOT NULL, so a row saved without any of them
     * is rejected; UNIQUE(transactionId) has no conflict clause, so a second row with the same
     * transaction id aborts instead of replacing.
     */
    protected static void createTable(SQLiteDatabase db) {

        String createSQL = "CREATE TABLE " + tableName + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "itemId VARCHAR NOT NULL," +
                "storeType VARCHAR," +
                "transactionState VARCHAR NOT NULL," +
                "transactionId VARCHAR NOT NULL," +
                "purchasedTime INTEGER," +
                "transactionSortingValue INTEGER," +
                "names VARCHAR," +
                "iconUrl VARCHAR," +
                "productType VARCHAR," +
                "beneficiaryType VARCHAR DEFAULT NULL," +
                "beneficiarId VARCHAR DEFAULT NULL," +
                "isConsumable INTEGER NOT NULL DEFAULT 0," +
                "myCollectionPriority INTEGER," +
                "UNIQUE(transactionId)" +
                ");";
        try {
            db.execSQL(createSQL);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBStoreTransaction", e);
        }

    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "transactionId"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "transactionSortingValue"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "itemId"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "storeType"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "beneficiarId"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "beneficiaryType"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "isConsumable"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "myCollectionPriority"));
    }

    /**
     * Index drops share one try, so the first failure skips the remaining ones, while the table
     * drop is still attempted.
     */
    protected static void dropTable(SQLiteDatabase db) {
        try {
            // Drop all index
            db.execSQL(AppDatabase.dropIndexSql(tableName, "_id"));
            db.execSQL(AppDatabase.dropIndexSql(tableName, "transactionId"));
            db.execSQL(AppDatabase.dropIndexSql(tableName, "transactionSortingValue"));
            db.execSQL(AppDatabase.dropIndexSql(tableName, "itemId"));
            db.execSQL(AppDatabase.dropIndexSql(tableName, "storeType"));
            db.execSQL(AppDatabase.dropIndexSql(tableName, "beneficiarId"));
            db.execSQL(AppDatabase.dropIndexSql(tableName, "beneficiaryType"));
            db.execSQL(AppDatabase.dropIndexSql(tableName, "isConsumable"));
            db.execSQL(AppDatabase.dropIndexSql(tableName, "myCollectionPriority"));
        } catch (Exception dropIndexError) {
            ElvavoLog.errorWithThrowable("Error on drop index DBStoreTransaction", dropIndexError);
        }

        try {
            // Drop the table
            db.execSQL(AppDatabase.dropTableSql(tableName));
        } catch (Exception dropTableError) {
            ElvavoLog.errorWithThrowable("Error on drop DBStoreTransaction", dropTableError);
        }

    }

    /**
     * Drops and recreates without copying, so every stored transaction is lost and the new table
     * starts empty.
     */
    public static void recreateTable(SQLiteDatabase db){
        dropTable(db);
        createTable(db);
    }

    protected DBStoreTransaction() {
    }

    /**
     * A null itemId is ignored and the column keeps its value. If the new itemId equals the stored
     * transactionId, the row becomes an item transaction with sorting value 0 and purchase time
     * now; for example setTransactionId("t1") followed by setItemId("t1") triggers this on the
     * second call.
     */
    public void setItemId(String itemId) {
        if (null != itemId) {
            setValue("itemId", itemId);
            if (isItemTransaction()) {
                setTransactionSortingValue(0);
                setPurchasedTime(System.currentTimeMillis());
            }
        }
    }

    public String getItemId() {
        return readValue("itemId");
    }

    public void setStoreType(StoreType storeType) {
        setValue("storeType", storeType == null ? null : storeType.name());
    }

    public StoreType getStoreType() {
        String storeTypeName = readValue("storeType");
        return (storeTypeName == null ? null :StoreType.valueOf(storeTypeName));
    }

    /**
     * The purchase-time logic below reads isItemTransaction at call time, so whether it runs
     * depends on both ids having been set before this call. For an ordinary transaction, moving to
     * Paid at time 5000 with no purchase time sets purchasedTime and transactionSortingValue to
     * 5000 and myCollectionPriority to -90000. CheckedOut, Illegal and DownloadAlready only fill
     * the sorting value, from the existing purchase time or else the current time. A null state
     * changes nothing.
     */
    public void setTransactionState(TransactionState transactionState) {
        if (null != transactionState) {
            if(!isItemTransaction()) {
                switch (transactionState) {
                    case Claimed:
                    case ClaimedNotConsumed:
                    case ClaimedNotViewed:
                    case ClaimedViewing:
                    case Paid:
                        if(getPurchasedTime() == null)
                            setPurchasedTime(System.currentTimeMillis());
                        break;
                }
                Long purchasedTime = getPurchasedTime();
                if (null == purchasedTime) {
                    // No purchase time known: sort by the current time.
                    setTransactionSortingValue(System.currentTimeMillis());
                } else {
                    setTransactionSortingValue(purchasedTime);
                }
            }
            setValue("transactionState", transactionState.name());
            setValue("myCollectionPriority", transactionState.getPriority());
        }
    }

    public TransactionState getTransactionState() {
        String transactionStateName = readValue("transactionState");
        // valueOf throws IllegalArgumentException for a stored name that matches no constant, so
        // renaming a constant breaks reading rows written under the old name.
        return (transactionStateName == null ? null : TransactionState.valueOf(transactionStateName));
    }

    /**
     * Mirrors setItemId: null is ignored, and matching the stored itemId makes this an item
     * transaction with sorting value 0 and purchase time now.
     */
    protected void setTransactionId(String transactionId) {
        if (null != transactionId) {
            setValue("transactionId", transactionId);
            if (isItemTransaction()) {
                setTransactionSortingValue(0);
                setPurchasedTime(System.currentTimeMillis());
            }
        }
    }

    public String getTransactionId() {
        return readValue("transactionId");
    }



    public void setPurchasedTime(long purchasedMilliisecondTime) {
        setValue("purchasedTime", purchasedMilliisecondTime);
    }

    public Long getPurchasedTime() {
        return getLong("purchasedTime");
    }

    private void setTransactionSortingValue(long value) {
        setValue("transactionSortingValue", value);
    }


    /**
     * Serializes the map with Jackson; if that fails the error is logged and the column is cleared
     * to null, the same as for a null map.
     */
    public void setNames(Map<String, String> names) {

        String namesJson = null;
        if(names != null) {

            try {
                namesJson = JsonMapper.getObjectMapper().writeValueAsString(names);
            } catch (JsonProcessingException e) {

                ElvavoLog.errorWithThrowable("DBStoreTransaction.setName", e.getMessage(), e);
                namesJson = null;
            }
        }
        setNamesJson(namesJson);
    }

    public void setNamesJson(String namesJson) {
        setValue("names", namesJson);
    }

    /**
     * Names stored as JSON; null when not set or not readable.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getNames() {
        // Jackson reads the JSON into a raw Map, so values are not checked to be strings; that is
        // what the unchecked suppression covers.
        String namesJson = readValue("names");

        if (namesJson != null){

            try {
                return JsonMapper.getObjectMapper().readValue(namesJson, Map.class);
            } catch (Exception e) {
                ElvavoLog.errorWithThrowable("DBStoreTransaction.getNames", e.getMessage(), e);
                return null;
            }
        }

        return null;
    }

    public void setIconUrl(String iconUrl) {
        setValue("iconUrl", iconUrl);
    }

    public String getIconUrl() {
        return readValue("iconUrl");
    }

    public void setProductType(ServerItem.Product productType) {
        setValue("productType", productType == null ? null : productType.name());
    }

    public void setBeneficiarId(String beneficiarId) {
        setValue("beneficiarId", beneficiarId);
    }

    public void setBeneficiaryType(SocialType beneficiaryType) {
        setValue("beneficiaryType", beneficiaryType == null ? null : beneficiaryType.name());
    }

    public void setConsumable(boolean isConsumable) {
        // The column holds a timestamp rather than 1: true stores the current milliseconds and
        // false stores 0, so any nonzero value means consumable.
        setValue("isConsumable", isConsumable ? System.currentTimeMillis() : 0L);
    }

    /**
     * @return true if the itemId is same as transaction id
     */
    public boolean isItemTransaction() {
        String itemId = getItemId();
        String transactionId = getTransactionId();
        // A null itemId is never an item transaction, and a null transactionId with a non-null
        // itemId also gives false, since equals(null) is false.
        return (itemId != null && (itemId.equals(transactionId)));
    }

    public boolean isClaimed(){
        boolean isClaimed = false;
        TransactionState state = getTransactionState();
        if (null != state){
            // DownloadAlready counts as claimed, while Paid, ClaimedNotConsumed, CheckedOut and
            // Illegal do not; a null state also gives false.
            switch (state){
                case Claimed:
                case ClaimedNotViewed:
                case ClaimedViewing:
                case DownloadAlready:
                    isClaimed = true;
                    break;
            }
        }
        return isClaimed;
    }
}
