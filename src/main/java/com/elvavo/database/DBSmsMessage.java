/*
 * Holds SMS delivery details for a chat message in the SmsMessage table: cost, part count,
 * successful parts and an error code, linked by messageId and roomId. SmsError turns the stored
 * integer code into a named outcome, and any code it does not know becomes Unknown.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;

import java.util.Map;

public class DBSmsMessage extends DatabaseRecord {

	public enum SmsError {
		NotEnoughMoney(1),
		PartiallyFailed(3),
		NotYetResponse(-1),
		NoError(0),
		Unknown(-2);

		public final int mErrorCode;

		/**
		 * Each constant registers its code in the shared errorCodes map as it is built; a second
		 * constant with the same code would overwrite the first and log, so codes must stay
		 * distinct.
		 */
		private SmsError(int code) {
			mErrorCode = code;
			if (errorCodes.put(code, this) != null) {
				ElvavoLog.wtf("Duplicated SMS error code!!!");
			}
		}

		public static SmsError fromCode(int code) {
			SmsError error = errorCodes.get(code);
			return error == null ? Unknown : error;
		}
	}

	/**
	 * Filled only by the SmsError constructors and read by fromCode; for example 3 gives
	 * PartiallyFailed and 7 gives Unknown.
	 */
	private final static Map<Integer, SmsError> errorCodes = Maps.newHashMap();

	public static final ElvavoTable table = ElvavoTable.SmsMessage;
	private static final String tableName = table.getTableName();

	protected DBSmsMessage() {
	}
	
	@Override
	public ElvavoTable getTable() {
		return table;
	}
	
	protected static void createTable(SQLiteDatabase database) {
		String createSQL = "CREATE TABLE " + tableName + " (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"messageId VARCHAR REFERENCES " + ElvavoTable.ChatMessage.getTableName() +"(messageId)," +
				"roomId VARCHAR," +
				"smsCost REAL," +
				"smsCount INTEGER," +
				"smsSuccessCount INTEGER," +
				"smsErrorCode INTEGER DEFAULT -1" +
				");";
		try {
			database.execSQL(createSQL);
			createIndexes(database);
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable("Error on create DBChatMessage", e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase database) {
		database.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
		database.execSQL(AppDatabase.createIndexSql(tableName, "messageId"));
	}
	
	/**
	 * Adds roomId for a table that lacks it; on a table made by createTable the column already
	 * exists, SQLite rejects the ALTER, and the error is only logged.
	 */
	static void upgradeTable(SQLiteDatabase db)
	{
		try{ db.compileStatement( "ALTER TABLE "  + tableName +" ADD COLUMN roomId VARCHAR").execute();
		}catch(Exception e){
			ElvavoLog.errorWithThrowable("Exception -- updateTable128 - ",e);
		}
	}

	public void setMessageId(String messageId) {
		setValue("messageId", messageId);
	}
	
	public String getStartDate() {
		return readValue("messageId");
	}

	public void setRoomId(String roomId) {
		setValue("roomId", roomId);
	}

	public String getRoomId() {
		return readValue("roomId");
	}
	
	public void setSmsCost(double smsCost) {
		setValue("smsCost", smsCost);
	}
	
	public double getSmsCost() {
		return getDouble("smsCost", 0);
	}	
	
	public void setSmsCount(int smsCount) {
		setValue("smsCount", smsCount);
	}

	public int getSmsCount() {
		return getInt("smsCount", 1);
	}
	
	public void setSmsSuccessCount(int status)
	{
		setValue("smsSuccessCount", status);
	}
	
	public int getSmsSuccessCount()
	{
		return getInt("smsSuccessCount", 0);
	}
	
	public void setSmsErrorCode(int smsErrorCode)
	{
		setValue("smsErrorCode", smsErrorCode);
	}

	public int getSmsErrorCode()
	{
		// Passes 0 as the fallback argument; getError maps 0 to NoError and the column's SQL
		// default of -1 to NotYetResponse.
		return getInt("smsErrorCode", 0);
	}

	public SmsError getError() {
		return SmsError.fromCode(getSmsErrorCode());
	}
}
