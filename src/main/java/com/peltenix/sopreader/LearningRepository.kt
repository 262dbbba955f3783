/*
 * Loads a bundled SOP catalog from assets and checks it, seeds the official and demo documents
 * into Room once, then builds each department's daily reading state from a stored cycle per mode
 * and department. A cycle keeps a snapshot of document keys and a start date, and RotationEngine
 * turns these and today's date into a slot. The mutating calls complete, checkStep and answer each
 * run in a transaction and first re-derive today's state with validatedToday. They write only if
 * that state still matches the DailyDepartment the caller holds. initialize must run before state
 * is read; dashboard calls it itself.
 */
package com.peltenix.sopreader

import android.content.Context
import androidx.room.withTransaction
import java.time.Clock
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every query and write goes through the dao from the given database, which defaults to the shared
 * LearningDatabase instance.
 */
class LearningRepository(context: Context, val database: LearningDatabase = LearningDatabase.get(context)) {
    private val appContext = context.applicationContext
    internal val dao = database.dao()
    /**
     * The mutex and the initialized flag together make seeding run once per repository instance,
     * even when several coroutines call initialize at the same time.
     */
    private val mutex = Mutex()
    private var initialized = false
    /**
     * The asset is read and parsed on first access, and a malformed file throws at that point.
     */
    private val catalog by lazy { JSONObject(appContext.assets.open("sop_catalog.json").bufferedReader().use { it.readText() }) }
    val departments by lazy {
        val array = catalog.getJSONArray("departments")
        val result = (0 until array.length()).map { index -> array.getJSONObject(index).let { LearningDepartment(it.getString("id"), it.getString("name")) } }
        // Department ids must be unique, because package ids and the department check in
        // initialize use the id alone.
        require(result.map { it.id }.distinct().size == result.size)
        result
    }
    val pinnedKeys: Flow<List<String>> = dao.pinnedKeys()

    /**
     * Checks every rule on the whole catalog before writing anything, so a bad catalog throws and
     * leaves the database untouched.
     */
    suspend fun initialize() = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (initialized) return@withLock
            val array = catalog.getJSONArray("documents")
            val documents = (0 until array.length()).map { parseDocument(array.getJSONObject(it)) }
            require(documents.map { it.key }.distinct().size == documents.size) { "Duplicate SOP revision keys" }
            // Families are the part of the key before '@', so "X@2" and "X@3" are in one family
            // and only one of them may pass eligible(false).
            val activeFamilies = documents.filter { it.eligible(false) }.groupBy { it.key.substringBefore('@') }
            require(activeFamilies.values.all { it.size == 1 }) { "Only one approved revision of each SOP may be current" }
            require(documents.all { it.departmentId in departments.map(LearningDepartment::id) }) { "Unknown department" }
            // Documents and department mode rows are written in one transaction, so a failure
            // leaves neither half stored.
            database.withTransaction {
                initialize(documents)
                departments.forEach { dao.seedDepartment(DepartmentModeState(it.id, false)) }
            }
            initialized = true
        }
    }

    /**
     * Builds every department's state in one transaction, so any cycle that state creates and the
     * reads that follow see one consistent database.
     */
    suspend fun dashboard(demo: Boolean, today: LocalDate = LocalDate.now()): List<DailyDepartment> = withContext(Dispatchers.IO) {
        initialize()
        database.withTransaction { departments.map { state(it, demo, today) } }
    }

    /**
     * Creates the cycle lazily on first view, so the start date of a new cycle is the first day it
     * is viewed.
     */
    internal suspend fun state(department: LearningDepartment, demo: Boolean, today: LocalDate): DailyDepartment {
        val modePrefix = if (demo) "demo" else "official"
        // Demo and official progress are kept apart by a mode prefix, e.g. "demo:kitchen" and
        // "official:kitchen".
        val packageId = "$modePrefix:${department.id}"
        var cycle = dao.cycle(packageId)
        if (cycle == null) {
            val keys = dao.documents().filter { it.departmentId == department.id && it.eligible(demo) }.map { it.key }
            // With no eligible documents no cycle is created, and the state falls back to an empty
            // snapshot and a start date of today.
            if (keys.isNotEmpty()) {
                dao.insertCycle(DepartmentCycle(packageId, UUID.randomUUID().toString(), today.toString(), JSONArray(keys).toString()))
                // Reloaded after the insert so the returned cycle is the stored row, including its
                // seen keys and repeat flag.
                cycle = dao.cycle(packageId)
            }
        }
        val cycleSnapshotKeys = cycle?.sopKeysJson?.let { stringList(it) }.orEmpty()
        val seenKeys = cycle?.seenKeysJson?.let { stringList(it) }.orEmpty()
        // Counts the department's eligible documents that are not yet in the cycle's seen keys; it
        // stays 0 while there is no cycle.
        val revisionsNotInCycle = if (cycle == null) 0 else dao.documents().count { it.departmentId == department.id && it.eligible(demo) && it.key !in seenKeys }
        val startDate = cycle?.startDate?.let(LocalDate::parse) ?: today
        val slot = RotationEngine.slot(startDate, today, cycleSnapshotKeys.size, cycle?.repeat ?: false)
        // A slot index picks a key from the snapshot. If that revision is no longer eligible in
        // this mode, sop is null and no reading is offered.
        val sop = slot.index?.let { cycleSnapshotKeys[it] }?.let { dao.document(it) }?.takeIf { it.eligible(demo) }
        // Completions are scoped to the cycle and the pass, so a repeated pass starts its count
        // again.
        val completions = cycle?.let { dao.completions(it.cycleId, slot.pass) }.orEmpty()
        return DailyDepartment(
            department = department,
            date = today,
            cycle = cycle,
            slot = slot,
            sop = sop,
            total = cycleSnapshotKeys.size,
            completedCount = completions.map { it.sopKey }.distinct().size,
            completedToday = completions.any { it.date == today.toString() && it.sopKey == sop?.key },
            checkedSteps = cycle?.let { dao.steps(it.cycleId, slot.pass, today.toString()) }.orEmpty().filter { it.checked }.map { it.step }.toSet(),
            answers = cycle?.let { dao.answers(it.cycleId, slot.pass, today.toString()) }.orEmpty().associate { it.question to it.answer },
            revisionsNotInCycle
        )
    }

    /**
     * Returns false, writing nothing, when the held state is stale; this covers a new day, a new
     * cycle, a new pass or a new SOP.
     */
    suspend fun complete(expected: DailyDepartment, demo: Boolean, clock: Clock = Clock.systemDefaultZone()): Boolean = withContext(Dispatchers.IO) {
        database.withTransaction {
            val today = RotationEngine.today(clock)
            val current = validatedToday(expected, demo, clock) ?: return@withTransaction false
            dao.complete(DailyCompletion(current.cycle!!.cycleId, current.slot.pass, today.toString(), current.sop!!.key, clock.millis()))
            // The seen-key list is rewritten only when nextSeenKeys returns a list. A null result
            // leaves the cycle's progress as it was.
            RotationEngine.nextSeenKeys(stringList(current.cycle.seenKeysJson), current.sop.key)?.let {
                dao.updateCycleProgress(current.cycle.cycleId, JSONArray(it).toString())
            }
            true
        }
    }

    /**
     * Out-of-range step indexes are ignored, and so are stale states. Rows are keyed by cycle,
     * pass and today's date, so ticks do not carry over to the next day.
     */
    suspend fun checkStep(expected: DailyDepartment, demo: Boolean, index: Int, checked: Boolean, clock: Clock = Clock.systemDefaultZone()): Unit = withContext(Dispatchers.IO) {
        database.withTransaction {
            val current = validatedToday(expected, demo, clock) ?: return@withTransaction
            if (index !in checklist(current.sop!!).indices) return@withTransaction
            dao.putStep(DailyStep(current.cycle!!.cycleId, current.slot.pass, RotationEngine.today(clock).toString(), index, checked))
        }
    }

    suspend fun answer(expected: DailyDepartment, demo: Boolean, question: Int, answer: Int, clock: Clock = Clock.systemDefaultZone()): Unit = withContext(Dispatchers.IO) {
        database.withTransaction {
            val current = validatedToday(expected, demo, clock) ?: return@withTransaction
            // Both the question index and the option index must exist on the current SOP's quiz,
            // or the answer is dropped.
            if (question !in questions(current.sop!!).indices || answer !in questions(current.sop)[question].options.indices) return@withTransaction
            dao.answer(QuizAnswer(current.cycle!!.cycleId, current.slot.pass, RotationEngine.today(clock).toString(), question, answer))
        }
    }

    /**
     * Builds the state afresh from the database and accepts it only if the cycle id, pass and SOP
     * key all equal the caller's copy. An expected state from another date, or one with no SOP,
     * yields null.
     */
    internal suspend fun validatedToday(expected: DailyDepartment, demo: Boolean, clock: Clock): DailyDepartment? {
        val today = RotationEngine.today(clock)
        val current = expected.takeIf { today == it.date && it.sop != null }?.let { state(it.department, demo, today) } ?: return null
        return current.takeIf { it.cycle?.cycleId == expected.cycle?.cycleId && it.slot.pass == expected.slot.pass && it.sop?.key == expected.sop?.key }
    }

    /**
     * Writes the flag without a transaction or any state check, using the same package id scheme
     * as state.
     */
    suspend fun setRepeat(department: LearningDepartment, demo: Boolean, repeat: Boolean): Unit = withContext(Dispatchers.IO) {
        dao.setRepeat("${if (demo) "demo" else "official"}:${department.id}", repeat)
    }

    suspend fun startNewContent(
        department: LearningDepartment,
        demo: Boolean,
        clock: Clock = Clock.systemDefaultZone()
    ): Boolean = withContext(Dispatchers.IO) {
        database.withTransaction {
            // The new cycle's seen keys grow by its new keys, so revisionsNotInCycle reads 0 right
            // after a new cycle starts.
            startNewContentCheck(clock, this@LearningRepository, department, demo)
        }
    }

    suspend fun document(key: String) = withContext(Dispatchers.IO) { dao.document(key) }
    suspend fun pin(key: String, pinned: Boolean): Unit = withContext(Dispatchers.IO) { pin(pinned, key) }
    /**
     * Keeps only releases that are APPROVED, have a non-blank approval reference and carry a date
     * that parses as an ISO date; other entries are silently skipped.
     */
    fun releases() = catalog.getJSONArray("releases").let { array -> (0 until array.length()).mapNotNull { index -> array.getJSONObject(index).takeIf { release -> release.optString("status") == "APPROVED" && release.optString("approvalReference").isNotBlank() && runCatching { LocalDate.parse(release.optString("date")) }.isSuccess }?.let { "${it.getString("version")} • ${it.getString("date")}\nApproval: ${it.getString("approvalReference")}\n${it.getString("changes")}" } } }
    val sourceStatus: String get() = catalog.getString("sourceStatus")

    /**
     * Builds the document key as id@revision, e.g. id "HK-1" and revision "3" give "HK-1@3".
     */
    private fun parseDocument(item: JSONObject): SopDocument {
        val id = item.getString("id")
        val revision = item.getString("revision")
        require(id.isNotBlank() && revision.isNotBlank())
        // A '@' in either part would break the substringBefore('@') family split in initialize.
        require('@' !in id && '@' !in revision)
        val document = SopDocument(
            key = "$id@$revision",
            departmentId = item.getString("departmentId"),
            dataset = "official",
            code = item.getString("code"),
            title = item.getString("title"),
            revision = revision,
            rotationOrder = item.getInt("rotationOrder"),
            status = item.getString("status"),
            approvalReference = item.optString("approvalReference"),
            approvalDate = item.optString("approvalDate"),
            english = item.getString("english"),
            amharic = item.optString("reviewedAmharic"),
            translationReviewer = item.optString("translationReviewer"),
            checklistJson = item.optJSONArray("checklist")?.toString() ?: "[]",
            quizJson = item.optJSONArray("quiz")?.toString() ?: "[]"
        )
        require(document.code.isNotBlank() && document.title.isNotBlank() && document.english.isNotBlank())
        require(document.status in setOf("APPROVED", "DRAFT", "ARCHIVED", "UNAPPROVED"))
        // An Amharic text may be bundled only when a reviewer is named; an empty Amharic text
        // needs no reviewer.
        require(document.amharic.isBlank() || document.translationReviewer.isNotBlank()) { "A bundled Amharic translation requires a reviewer" }
        // Both calls only validate, and any malformed checklist or quiz throws here during
        // initialize instead of later on screen.
        checklist(document)
        questions(document)
        return document
    }

    companion object {
        /**
         * Throws if the raw text is not a JSON array of strings.
         */
        fun stringList(raw: String): List<String> { val array = JSONArray(raw); return (0 until array.length()).map { array.getString(it) } }
        fun checklist(doc: SopDocument): List<ChecklistItem> = stringList(doc.checklistJson).map(::ChecklistItem)
        /**
         * Each question needs at least two options and a correct index inside them, e.g. three
         * options allow correct values 0 to 2.
         */
        fun questions(doc: SopDocument): List<TrainingQuestion> { val array = JSONArray(doc.quizJson); return (0 until array.length()).map { index -> array.getJSONObject(index).let { TrainingQuestion(it.getString("prompt"), stringList(it.getJSONArray("options").toString()), it.getInt("correct"), it.getString("explanation")).also { question -> require(question.options.size >= 2 && question.correct in question.options.indices) } } } }

        /**
         * Yields 30 food-beverage and 17 kitchen demo items, 47 in all, with zero-padded codes
         * such as "DEMO-KIT-05" and keys such as "DEMO-KIT-05@1".
         */
        fun demoDocuments(): List<SopDocument> = listOf("food-beverage" to 30, "kitchen" to 17).flatMap { (department, count) ->
            (1..count).map { number ->
                val code = "DEMO-${if (department == "kitchen") "KIT" else "FB"}-${number.toString().padStart(2, '0')}"
                // Demo documents carry status "DEMO" and dataset "demo", which parseDocument would
                // reject. They are therefore built here and upserted alongside the official ones
                // instead of coming from the catalog.
                SopDocument(
                    key = "$code@1",
                    departmentId = department,
                    dataset = "demo",
                    code = code,
                    title = "Demo reading exercise ${number.toString().padStart(2, '0')}",
                    revision = "1",
                    rotationOrder = number,
                    status = "DEMO",
                    english = "DEMONSTRATION ONLY — this is not an official hotel SOP.\n\nThis item demonstrates daily reading number $number. Read this sample, try the practice checklist, and mark the reading complete. The next item is scheduled by the next calendar date; tapping completion does not advance it.",
                    checklistJson = JSONArray(listOf("Read the demonstration text", "Confirm this is demo content, not an approved hotel procedure")).toString(),
                    quizJson = JSONArray().put(JSONObject().put("prompt", "Does tapping Mark as Completed advance tomorrow's schedule?").put("options", JSONArray(listOf("No. The local calendar date determines the schedule.", "Yes. Every tap advances the schedule."))).put("correct", 0).put("explanation", "Completion records your reading; only the calendar date determines the scheduled item.")).toString()
                )
            }
        }
    }
}
