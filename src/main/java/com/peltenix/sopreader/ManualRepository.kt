/*
 * Keeps a manual in a local SQLite database and serves it to the app as ordered content blocks,
 * department anchors, search hits, bookmarks and reading or display preferences. The private
 * helper creates the schema. On every writable open it reloads the bundled JSON asset, but only
 * when that asset's release id differs from the stored one, and it moves saved progress and
 * bookmarks onto the new blocks. Every repository call goes through the helper's readable or
 * writable handle, so the first call triggers creation, upgrade and import. Progress, preferences
 * and the release id all share one key–value table, user_state.
 * parseManualJsonOrNull parses raw text as a JSON object, giving null when the text is absent or
 * malformed.
 */
package com.peltenix.sopreader

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

fun parseManualJsonOrNull(raw: String?): JSONObject? = runCatching { raw?.let(::JSONObject) }.getOrNull()

class ManualRepository(context: Context) {
    /**
     * The helper is given the application context, so it never holds on to the caller's context.
     */
    private val db = ManualDb(context.applicationContext)

    fun close() = db.close()

    /**
     * Returns every block in block_index order. is_list is stored as 0 or 1, and each row is
     * turned into a ManualBlock by blockFrom.
     */
    fun blocks() = db.readableDatabase.rawQuery(
        "SELECT block_index, kind, text, style, level, is_list, list_label, payload FROM content_blocks ORDER BY block_index",
        null
    ).use { cursor ->
        buildList(cursor.count) {
            while (cursor.moveToNext()) add(
                blockFrom(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getInt(4),
                    cursor.getInt(5) == 1,
                    cursor.getString(6),
                    cursor.getString(7)
                )
            )
        }
    }

    /**
     * Department anchors sorted by their starting block. search relies on this order to work out
     * where each department's range of blocks ends.
     */
    fun departments() = db.readableDatabase.rawQuery(
        "SELECT name, block_index, title FROM departments ORDER BY block_index",
        null
    ).use { cursor ->
        buildList(cursor.count) {
            while (cursor.moveToNext()) add(
                DepartmentAnchor(
                    cursor.getString(0), cursor.getInt(1), cursor.getString(2)
                )
            )
        }
    }

    /**
     * Tries an FTS prefix search first. If that fails or finds nothing, it falls back to a
     * substring LIKE search over block text. Results are capped at 100, ordered by block, and each
     * carries its nearest heading, its department and an excerpt.
     */
    fun search(rawQuery: String, department: String? = null): List<SearchHit> {
        val q = rawQuery.trim(); if (q.isEmpty()) return emptyList()
        val database = db.readableDatabase
        // Splits the query on anything that is not a letter or digit and keeps at most 8 terms.
        // For example, "check-in desk" becomes check, in and desk.
        val terms = q.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }.take(8)
        if (terms.isEmpty()) return emptyList()
        // A department limits results to the blocks from its anchor up to the block before the
        // next anchor. With anchors at 10 and 40, the first department covers blocks 10 through
        // 39. The last department runs to Int.MAX_VALUE - 1. An unknown department name returns no
        // hits.
        val scope = if (department == null) "" else {
            val anchors = departments()
            val index = anchors.indexOfFirst { it.name == department }
            if (index < 0) return emptyList()
            val start = anchors[index].blockIndex; val end = anchors.getOrNull(index + 1)?.blockIndex ?: Int.MAX_VALUE
            " AND b.block_index >= $start AND b.block_index <= ${end - 1}"
        }
        // Each term is quoted, with inner quotes doubled, and marked as a prefix. All terms must
        // match, as in "check"* "in"* "desk"*.
        val match = terms.joinToString(" ") { "\"${it.replace("\"", "\"\"")}\"*" }
        // If the FTS table was never created or the MATCH expression is rejected, runCatching
        // returns null and the code takes the LIKE path.
        val fts = runCatching {
            // The subqueries choose the nearest department anchor and the nearest block with level
            // > 0 at or before the hit. When none exists they use fixed default labels.
            database.rawQuery(
                "SELECT b.block_index, b.text, COALESCE((SELECT name FROM departments WHERE block_index<=b.block_index ORDER BY block_index DESC LIMIT 1),'Hotel-wide'), COALESCE((SELECT h.text FROM content_blocks h WHERE h.block_index<=b.block_index AND h.level>0 ORDER BY h.block_index DESC LIMIT 1),'Manual reference') FROM block_search f JOIN content_blocks b ON b.block_index=f.block_index WHERE block_search MATCH ?$scope ORDER BY b.block_index LIMIT 100",
                arrayOf(match)
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(
                        SearchHit(
                            cursor.getInt(0),
                            cursor.getString(3).replace('\n', ' ').take(180),
                            cursor.getString(2),
                            excerpt(cursor.getString(1), q)
                        )
                    )
                }
            }
        }.getOrNull()
        // An empty FTS result also falls through to LIKE, so a prefix miss can still match as a
        // plain substring.
        if (!fts.isNullOrEmpty()) return fts.distinctBy { it.blockIndex }
        // Escapes backslash, % and _ so the trimmed query matches literally. The backslash is
        // declared as the ESCAPE character below.
        val like = "%" + q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        return database.rawQuery(
            "SELECT b.block_index, b.text, COALESCE((SELECT name FROM departments WHERE block_index<=b.block_index ORDER BY block_index DESC LIMIT 1),'Hotel-wide'), COALESCE((SELECT h.text FROM content_blocks h WHERE h.block_index<=b.block_index AND h.level>0 ORDER BY h.block_index DESC LIMIT 1),'Manual reference') FROM content_blocks b WHERE text LIKE ? ESCAPE '\\'$scope ORDER BY block_index LIMIT 100",
            arrayOf(like)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(
                    SearchHit(
                        cursor.getInt(0),
                        cursor.getString(3).replace('\n', ' ').take(180),
                        cursor.getString(2),
                        excerpt(cursor.getString(1), q)
                    )
                )
            }
        }
    }

    /**
     * Bookmarks are sorted by title, ignoring case.
     */
    fun bookmarks() = db.readableDatabase.rawQuery("SELECT block_index,title,note FROM bookmarks ORDER BY title COLLATE NOCASE",null).use{c->buildList(c.count){while(c.moveToNext())add(SavedSection(c.getInt(0),c.getString(1),c.getString(2)))}}
    fun isBookmarked(blockIndex:Int)=db.readableDatabase.rawQuery("SELECT 1 FROM bookmarks WHERE block_index=?",arrayOf(blockIndex.toString())).use{it.moveToFirst()}
    /**
     * The index is clamped to at least 0 and the title to 180 characters. REPLACE swaps out any
     * bookmark already on that block, so its note goes back to the column default.
     */
    fun addBookmark(blockIndex:Int,title:String){db.writableDatabase.execSQL("INSERT OR REPLACE INTO bookmarks(block_index,title) VALUES(?,?)",arrayOf(blockIndex.coerceAtLeast(0),title.take(180)))}
    /**
     * Trims the title and caps it at 180 characters, and caps the note at 4000. If no bookmark
     * exists at that index, nothing changes.
     */
    fun editBookmark(index:Int,title:String,note:String){db.writableDatabase.execSQL("UPDATE bookmarks SET title=?,note=? WHERE block_index=?",arrayOf(title.trim().take(180),note.take(4000),index))}
    /**
     * The offset within the saved block. A missing or non-numeric value reads as 0.
     */
    fun progressOffset()=state("progress_offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    fun removeBookmark(blockIndex:Int){db.writableDatabase.delete("bookmarks","block_index=?",arrayOf(blockIndex.toString()))}
    /**
     * A bookmark on block 0 stands for the whole manual. setBookmark adds or removes it under a
     * fixed title.
     */
    fun bookmark():Boolean = isBookmarked(0)
    fun setBookmark(value:Boolean) { if(value) addBookmark(0,"Example Inn Standard Manual") else removeBookmark(0) }

    fun progress() = state("progress")?.toIntOrNull() ?: 0
    /**
     * Writes the offset, the block index and a last_opened timestamp, with negatives clamped to 0.
     * hasHistory only checks that last_opened exists.
     */
    fun saveProgress(index: Int, offset:Int = 0) {
        putState("progress_offset", offset.coerceAtLeast(0).toString()); putState("progress", index.coerceAtLeast(0).toString()); putState("last_opened", System.currentTimeMillis().toString())
    }
    fun hasHistory() = state("last_opened") != null
    /**
     * A stored value outside 14..28 is clamped, so 40 reads as 28. A missing or non-numeric value
     * gives 18.
     */
    fun fontSize() = state("font_size")?.toIntOrNull()?.coerceIn(14, 28) ?: 18
    fun setFontSize(value: Int) = putState("font_size", value.coerceIn(14, 28).toString())
    fun darkTheme() = state("dark_theme") == "1"
    fun setDarkTheme(value: Boolean) = putState("dark_theme", if (value) "1" else "0")
    /**
     * Writes the defaults explicitly instead of deleting the keys, which leaves both values
     * readable.
     */
    fun resetPreferences() {
        putState("font_size", "18"); putState("dark_theme", "0")
    }

    fun clearBookmarks() {
        db.writableDatabase.delete("bookmarks", null, null)
    }

    /**
     * Deletes the saved position with its last_opened mark, so progress() reads 0 and hasHistory()
     * false.
     */
    fun resetProgress() {
        db.writableDatabase.delete("user_state", "key IN (?,?,?)", arrayOf("progress", "progress_offset", "last_opened"))
    }

    /**
     * When no release row exists yet, the fallback label is returned.
     */
    fun releaseId(): String = db.readableDatabase.rawQuery("SELECT value FROM user_state WHERE key='release_id'", null)
        .use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else "Bundled source" }

    /**
     * Returns null for a missing key, which the getters above turn into their defaults.
     */
    private fun state(key: String): String? = db.readableDatabase.rawQuery("SELECT value FROM user_state WHERE key=?", arrayOf(key))
        .use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    private fun putState(key: String, value: String) {
        db.writableDatabase.execSQL("INSERT OR REPLACE INTO user_state(key,value) VALUES(?,?)", arrayOf(key, value))
    }

    /**
     * Builds a window of about 62 characters before the match and 110 after it. For example, a
     * match at 100 with a 10-character query in 500 characters of text gives the range 38 to 220,
     * with an ellipsis on both sides.
     */
    private fun excerpt(text: String, query: String): String {
        val clean = text.replace(Regex("\\s+"), " ").trim()
        // The text has its whitespace collapsed but the query does not, so a query with repeated
        // spaces relies on the single-term fallback.
        val direct = clean.indexOf(query,ignoreCase=true)
        // Fall back to the earliest single-term match when the whole query is not found
        val at = when { direct >= 0 -> direct; else -> query.split(Regex("[^\\p{L}\\p{N}]+")).filter{it.isNotBlank()}.map{clean.indexOf(it,ignoreCase=true)}.filter{it>=0}.minOrNull() ?: 0 }
        val start = (at - 62).coerceAtLeast(0)
        val end = (at + query.length + 110).coerceAtMost(clean.length)
        val prefix = if (start > 0) "…" else ""
        val suffix = if (end < clean.length) "…" else ""
        return prefix + clean.substring(start, end) + suffix
    }

    /**
     * Non-table payloads are a JSON array of image names. Table payloads are either an object
     * holding rows and images or a bare array of rows. Malformed JSON gives empty lists instead of
     * throwing.
     */
    private fun blockFrom(index:Int,kind:String,text:String,style:String,level:Int,list:Boolean,label:String,payload:String):ManualBlock{
        if(kind!="table") return ManualBlock(index,kind,text,style,level,list,label,images=runCatching{JSONArray(payload).toStrings()}.getOrDefault(emptyList()))
        val rows = runCatching {
            // The object form is what the import writes. The bare-array form is read as rows only,
            // and it yields no images.
            val array = if (payload.trimStart().startsWith("{")) JSONObject(payload).getJSONArray("rows") else JSONArray(payload)
            List(array.length()) { r -> array.getJSONArray(r).let { row -> List(row.length()) { c -> row.optString(c) } } }
        }.getOrDefault(emptyList())
        val images = runCatching { JSONObject(payload).getJSONArray("images").toStrings() }.getOrDefault(emptyList())
        return ManualBlock(index,kind,text,rows=rows,images=images)
    }

    /**
     * Skips blank entries, so a missing or empty image name never reaches the block.
     */
    private fun JSONArray.toStrings(): List<String> = buildList {
        for (i in 0 until length()) {
            optString(i).takeIf { it.isNotBlank() }?.let(::add)
        }
    }

    /**
     * Schema version 3. onUpgrade covers databases created at versions 1 and 2.
     */
    private class ManualDb(context: Context) :
        SQLiteOpenHelper(context, "naflet_manual.db", null, 3) {
        private val appContext = context.applicationContext

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE content_blocks(block_index INTEGER PRIMARY KEY, kind TEXT NOT NULL, text TEXT NOT NULL, style TEXT NOT NULL, level INTEGER NOT NULL, is_list INTEGER NOT NULL, list_label TEXT NOT NULL, payload TEXT NOT NULL)")
            db.execSQL("CREATE TABLE departments(name TEXT PRIMARY KEY, block_index INTEGER NOT NULL, title TEXT NOT NULL)")
            db.execSQL("CREATE TABLE user_state(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            db.execSQL("CREATE TABLE bookmarks(block_index INTEGER PRIMARY KEY, title TEXT NOT NULL, note TEXT NOT NULL DEFAULT '')")
            // Creating the FTS4 table can fail where the SQLite build lacks the needed module or
            // tokenizer. In that case, every write to block_search is also guarded, and search
            // uses LIKE.
            runCatching {
                db.execSQL("CREATE VIRTUAL TABLE block_search USING fts4(block_index, content, tokenize=unicode61)")
            }
            importBundledContent(db)
        }

        /**
         * The import runs on every writable open but returns early when the release id is
         * unchanged. After onCreate has already imported, this second call does nothing.
         */
        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db);if(!db.isReadOnly) importBundledContent(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Version 2 turned the old user_state flag "bookmarked" = "1" into a bookmark row on
            // block 0. Version 3 added the note column, which the version 2 table lacks.
            if(oldVersion<2){db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks(block_index INTEGER PRIMARY KEY, title TEXT NOT NULL)");db.execSQL("INSERT OR IGNORE INTO bookmarks(block_index,title) SELECT 0,'Example Inn Standard Manual' WHERE EXISTS(SELECT 1 FROM user_state WHERE key='bookmarked' AND value='1')")}; if(oldVersion<3) db.execSQL("ALTER TABLE bookmarks ADD COLUMN note TEXT NOT NULL DEFAULT ''")
        }

        /**
         * Replaces all content in one transaction. release_id is written inside it, so a failed
         * import rolls back and is retried on the next open.
         */
        private fun importBundledContent(db: SQLiteDatabase) {
            val raw = runCatching {
                appContext.assets.open("manual.json").bufferedReader().use { it.readText() }
            }.getOrNull()
            // With no usable asset, the existing content is kept. The release id is set to
            // "unavailable" only when none was stored before.
            val root = parseManualJsonOrNull(raw) ?: run {
                db.execSQL("INSERT OR IGNORE INTO user_state VALUES('release_id','unavailable')")
                return
            }
            val metadata = root.optJSONObject("metadata")
            val source = root.optJSONArray("blocks") ?: run {
                db.execSQL("INSERT OR IGNORE INTO user_state VALUES('release_id','unavailable')")
                return
            }
            val release = metadata?.optString("contentReleaseId", "Bundled source") ?: "Bundled source"

            // When the release ids match, nothing is reimported and the existing user data is left
            // alone.
            val imported = db.rawQuery("SELECT value FROM user_state WHERE key='release_id'", null).use { if(it.moveToFirst()) it.getString(0) else null }
            if (release == imported) return

            // Remember the text at saved positions so they can be relocated in the new content
            val savedSections = db.rawQuery("SELECT block_index,title,note FROM bookmarks", null).use { c -> buildList{while(c.moveToNext())add(SavedSection(c.getInt(0),c.getString(1),c.getString(2)))} }
            val savedSectionTexts = savedSections.associate{ saved -> saved.blockIndex to (db.rawQuery("SELECT text FROM content_blocks WHERE block_index=?", arrayOf(saved.blockIndex.toString())).use{c -> if(c.moveToFirst())c.getString(0) else ""}) }
            // Both the saved progress block and its text are captured before the blocks are
            // deleted.
            val previousProgress = db.rawQuery("SELECT value FROM user_state WHERE key='progress'",null).use{c -> if(c.moveToFirst()) c.getString(0).toIntOrNull() else null}
            val previousText = previousProgress?.let{ db.rawQuery("SELECT text FROM content_blocks WHERE block_index=?", arrayOf(it.toString())).use{c -> if(c.moveToFirst()) c.getString(0) else null}}
            val anchors = metadata?.optJSONArray("anchors") ?: JSONArray()
            // Anchors are sorted by blockIndex so the loop below can walk them with a single
            // pointer.
            val anchorOffsets = List(anchors.length()) { i ->
                anchors.optJSONObject(i)?.let { it.optInt("blockIndex") to it.optString("department") }
            }.filterNotNull().sortedBy { it.first }
            db.beginTransaction()
            try {
                db.delete("content_blocks", null, null)
                db.delete("departments", null, null)
                runCatching { db.delete("block_search", null, null) }
                // A block's department is the last anchor whose blockIndex is at or before it.
                // Blocks before the first anchor get the default label.
                var anchorIndex = 0; var department = "Hotel-wide"
                for (i in 0 until source.length()) {
                    // The department advances before the non-object check. This keeps anchors
                    // aligned with array positions even when entries are skipped.
                    while (anchorIndex < anchorOffsets.size && anchorOffsets[anchorIndex].first <= i) {
                        department = anchorOffsets[anchorIndex].second.ifBlank { "Hotel-wide" }; anchorIndex++
                    }
                    // Block indexes are positions in the source array, so skipped entries leave
                    // gaps.
                    val item = source.optJSONObject(i) ?: continue
                    val type = item.optString("type", "paragraph")
                    var text = item.optString("text")
                    // Table text is flattened, with cells followed by a space and each row ending
                    // in a newline. This becomes the block's text and search content, while rows
                    // and images go into the object payload.
                    val payload = if (type == "table") {
                        val rows = item.optJSONArray("rows") ?: JSONArray()
                        text = StringBuilder().also { tableText ->
                            for (r in 0 until rows.length()) {
                                val row = rows.optJSONArray(r) ?: JSONArray()
                                for (c in 0 until row.length()) {
                                    tableText.append(row.optString(c)).append(' ')
                                }
                                tableText.append('\n')
                            }
                        }.toString(); JSONObject().put("rows", rows)
                            .put("images", item.optJSONArray("images") ?: JSONArray()).toString()
                    } else {
                        if (item.has("images")) item.getJSONArray("images").toString() else "[]"
                    }
                    db.execSQL(
                        "INSERT INTO content_blocks VALUES(?,?,?,?,?,?,?,?)",
                        arrayOf(
                            i,
                            type,
                            text,
                            item.optString("style", "Normal"),
                            item.optInt("level"),
                            if (item.optBoolean("list")) 1 else 0,
                            item.optString("listLabel", ""),
                            payload
                        )
                    )
                    // The FTS content adds a fixed title and the department name, so searching for
                    // either matches every block in that department.
                    runCatching {
                        db.execSQL(
                            "INSERT INTO block_search(block_index,content) VALUES(?,?)",
                            arrayOf(i, "$text Example Inn Standard Manual $department")
                        )
                    }
                }
                // Department names are the key, so a repeated name keeps only its last anchor.
                // Anchors with blank names are skipped.
                for (i in 0 until anchors.length()) {
                    val anchor = anchors.optJSONObject(i) ?: continue
                    val name = anchor.optString("department").takeIf { it.isNotBlank() }
                        ?: continue
                    db.execSQL(
                        "INSERT OR REPLACE INTO departments VALUES(?,?,?)",
                        arrayOf(name, anchor.optInt("blockIndex"), anchor.optString("title"))
                    )
                }
                // Records the new release so later opens skip the import.
                db.execSQL("INSERT OR REPLACE INTO user_state(key,value) VALUES('release_id',?)", arrayOf(release))
                val max = (source.length() - 1).coerceAtLeast(0)
                // Move progress and bookmarks to the nearest block with the same text, else clamp the old index
                previousProgress?.let{old -> db.execSQL("INSERT OR REPLACE INTO user_state(key,value) VALUES('progress',?)", arrayOf((previousText?.let{ db.rawQuery("SELECT block_index FROM content_blocks WHERE text=? ORDER BY ABS(block_index-?) LIMIT 1", arrayOf(it,old.toString())).use{c -> if(c.moveToFirst())c.getInt(0) else null}} ?: old.coerceIn(0,max)).toString()))}
                // The offset always resets to 0, because it applied to the old block.
                db.delete("bookmarks",null,null); db.execSQL("INSERT OR REPLACE INTO user_state(key,value) VALUES('progress_offset','0')")
                // Each bookmark goes to the nearest block with identical text, or else to its old
                // index clamped to the new range. If two bookmarks land on the same block, IGNORE
                // keeps the first.
                for(saved in savedSections){val old=savedSectionTexts[saved.blockIndex].orEmpty(); val target=db.rawQuery("SELECT block_index FROM content_blocks WHERE text=? ORDER BY ABS(block_index-?) LIMIT 1", arrayOf(old,saved.blockIndex.toString())).use{c -> if(c.moveToFirst())c.getInt(0) else null}; db.execSQL("INSERT OR IGNORE INTO bookmarks(block_index,title,note) VALUES(?,?,?)", arrayOf(target ?: saved.blockIndex.coerceIn(0,max),saved.title,saved.note))}
                // Nothing is committed unless every step above succeeded.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }
}
