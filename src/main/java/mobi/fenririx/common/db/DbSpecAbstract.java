/*
 * Describes a database schema as data and renders it as SQL text. Subclasses supply the name, the
 * version, the table list, the index list and an optional extra statement. The package-private
 * accessors build each list once, on first call, and cache it for the open helper. Table and Index
 * join names and types into CREATE statements without quoting, so those strings are used as
 * written.
 */
package mobi.fenririx.common.db;

public abstract class DbSpecAbstract {
	
	public static final String COL_ID = "_id";
	
    public static final String TYPE_INTEGER = "INTEGER";
	
	public static final String TYPE_ID = TYPE_INTEGER + " PRIMARY KEY";
	
	public static final String TYPE_TEXT = "TEXT";
	
	public static final String TYPE_FLOAT = "REAL";
	
	
	public static final String TYPE_BLOB = "BLOB";
	
	/**
	 * Name and SQL type of one column, e.g. COL_ID with TYPE_ID for an integer primary key.
	 */
	public static class Col {
		public final String name;
		public final String type;
		
		public Col(String aName, String aType) {
			name = aName;
			type = aType;
		}
	}
	
	public static class Table {
		
		private static final String CREATE_TABLE_COMMAND = "CREATE TABLE ";
		
		public final String name;
		public final Col[] cols;
		/**
		 * Raw SQL appended after the last column inside the parentheses, such as a table
		 * constraint; null adds nothing.
		 */
		public final String extra;
		
		public Table(String aName, Col[] aCols) {
			this(aName, aCols, null);
		}
		
		public Table(String aName, Col[] aCols, String aExtra) {
			name = aName;
			cols = aCols;
			extra = aExtra;
		}
		
		/**
		 * Example: table notes with columns _id TYPE_ID and body TEXT, and extra UNIQUE(body),
		 * gives "CREATE TABLE notes (_id INTEGER PRIMARY KEY, body TEXT, UNIQUE(body));". The
		 * extra and the closing ");" are added only while handling the last column, so an empty
		 * column array leaves the text ending at "notes (".
		 */
		public String createTableQuerry() {
			String ret = CREATE_TABLE_COMMAND + name + " (";		
			final int size = cols.length;
			for ( int i = 0; i < size; i++ ) {
				ret += cols[i].name + " " + cols[i].type;
				if ( i < size - 1 ) {
					ret += ", ";
				} else {
					if ( extra != null ) {
						ret += ", " + extra;
					}
					ret += ");";
				}
			}
			return ret;
		}
	}
	
	public static class Index {
		private final String mName;
		private final String mTable;
		private final String[] mColumns;
		public Index(String aName, String aTable, String[] aColumns) {
			mName = aName;
			mTable = aTable;
			mColumns = aColumns;
		}
		
		/**
		 * Example: Index("idx_t", "notes", {"a", "b"}) gives "CREATE INDEX idx_t ON notes(a, b);".
		 */
		public String createIndexQuerry() {
			final StringBuilder builder = new StringBuilder();
			builder.append("CREATE INDEX ").append(mName).append(" ON ").append(mTable);
			builder.append("(");
			for ( int i = 0; i < mColumns.length; i++ ) {
				builder.append(mColumns[i]);
				if ( i < mColumns.length - 1 ) {
					builder.append(", ");
				}
			}
			builder.append(");");
			return builder.toString();
		}
	}
	
	public abstract String name();
	
	public abstract int version();
	
	private Table[] mTables;
	
	protected abstract Table[] createTablesList();
	
	private Index[] mIndexes;
	
	protected abstract Index[] createIndexesList();
	
	private String mExtra;
	
	protected abstract String createExtra();
	
	final Table[] tables() {
		if ( mTables == null ) {
			mTables = createTablesList();
		}
		return mTables;
	}
	
	final Index[] indexes() {
		if ( mIndexes == null ) {
			mIndexes = createIndexesList();
		}
		return mIndexes;
	}
	
	/**
	 * Null marks the value as not yet built, so a subclass whose createExtra returns null has it
	 * called again on every call.
	 */
	final String extra() {
		if ( mExtra == null ) {
			mExtra = createExtra();
		}
		return mExtra;
	}
	
	
}
