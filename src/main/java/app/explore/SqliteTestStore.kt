/*
 * Keeps test projects, their setup and secrets, web scans, API explores, use-case rows, test cases
 * and case runs in one SQLite file, with each read in `database.transaction` and each write in
 * `database.writeTransaction`. Records are written as JSON with `Json.write` and read back with
 * `Json.mapper`, while a few fields are copied into columns so they can be filtered and ordered.
 * Setup has no table of its own and sits in a column of the project row, so `saveProject` must run
 * before `saveSetup`. Web scans and API explores share one table, told apart by a kind string of
 * "web" or "api". Storing a scan, explore or run trims older rows of the same group to a retained
 * count.
 */
package app.explore

import com.altatix.client.Json
import com.altatix.client.response.TestApiExploreResponse
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestSetupResponse
import com.altatix.sqlite.SqliteDatabase
import com.altatix.testpilot.usecase.UseCaseRow
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * [TestStore] kept in one SQLite file through [SqliteDatabase]. Each kind of
 * record gets a table with the columns it is queried by, and the serialized
 * record rides along in a value column.
 */
internal class SqliteTestStore private constructor(private val database: SqliteDatabase) : TestStore {

	// region Projects

	override fun listProjects(root: String): List<TestProjectResponse> = database.transaction {
		// Ordering by created_at and then by id keeps the order stable when two projects share a
		// creation time.
		TestProjectTable
			.selectAll()
			.where { TestProjectTable.root eq root }
			.orderBy(TestProjectTable.created_at)
			.orderBy(TestProjectTable.id)
			.map { row -> row.toProject() }
	}

	/**
	 * Kotlin's `singleOrNull` gives null when no row matches, and also when more than one does.
	 */
	override fun getProject(id: String): TestProjectResponse? = database.transaction {
		TestProjectTable.selectAll().where { TestProjectTable.id eq id }.singleOrNull()?.toProject()
	}

	/**
	 * The id is checked first to choose between update and insert. An update changes only name,
	 * path and updated_at, so root and created_at keep their first stored values. The setup column
	 * is never written here, so saving a project again does not wipe its setup.
	 */
	override fun saveProject(project: TestProjectResponse): Unit = database.writeTransaction {
		val exists = TestProjectTable
			.select(TestProjectTable.id)
			.where { TestProjectTable.id eq project.id }
			.any()
		if (exists) {
			TestProjectTable.update({ TestProjectTable.id eq project.id }) { statement ->
				statement[TestProjectTable.name] = project.name
				statement[TestProjectTable.path] = project.path
				statement[TestProjectTable.updated_at] = project.updatedAt
			}
		} else {
			TestProjectTable.insert { statement ->
				statement[TestProjectTable.id] = project.id
				statement[TestProjectTable.root] = project.root
				statement[TestProjectTable.name] = project.name
				statement[TestProjectTable.path] = project.path
				statement[TestProjectTable.created_at] = project.createdAt
				statement[TestProjectTable.updated_at] = project.updatedAt
			}
		}
	}

	/**
	 * Runs are deleted before cases, and each child table is matched on its own project column,
	 * which for use cases is `project`.
	 */
	override fun deleteProject(id: String): Unit = database.writeTransaction {
		// Children are dropped by hand, before the project itself.
		TestRunTable.deleteWhere { TestRunTable.project_id eq id }
		TestCaseTable.deleteWhere { TestCaseTable.project_id eq id }
		TestUseCaseTable.deleteWhere { TestUseCaseTable.project eq id }
		TestExploreTable.deleteWhere { TestExploreTable.project_id eq id }
		TestSecretTable.deleteWhere { TestSecretTable.project_id eq id }
		TestProjectTable.deleteWhere { TestProjectTable.id eq id }
	}

	// endregion

	// region Setup and settings

	override fun getSetup(projectId: String): TestSetupResponse? = database.transaction {
		// Null comes back both when the project row is missing and when its setup column is null.
		// Otherwise the stored JSON is parsed.
		TestProjectTable
			.select(TestProjectTable.setup)
			.where { TestProjectTable.id eq projectId }
			.singleOrNull()
			?.get(TestProjectTable.setup)
			?.let { value -> Json.mapper.readValue(value, TestSetupResponse::class.java) }
	}

	override fun saveSetup(setup: TestSetupResponse): Unit = database.writeTransaction {
		// This is only an update. If no project row has `setup.project` as its id, nothing is
		// written and no error is raised.
		TestProjectTable.update({ TestProjectTable.id eq setup.project }) { statement ->
			statement[TestProjectTable.setup] = Json.write(setup)
		}
	}

	override fun getSecrets(projectId: String): Map<String, String> = database.transaction {
		// The map is keyed by target_id. If two rows share a target, `associate` keeps the later
		// one.
		TestSecretTable
			.selectAll()
			.where { TestSecretTable.project_id eq projectId }
			.associate { row -> row[TestSecretTable.target_id] to row[TestSecretTable.secret] }
	}

	override fun saveSecrets(projectId: String, settings: Map<String, String>) = database.writeTransaction {
		// This replaces every secret of the project: all of them are deleted and then each entry
		// is inserted. An empty map clears them all, and a key left out of `settings` is removed.
		TestSecretTable.deleteWhere { TestSecretTable.project_id eq projectId }
		settings.forEach { (key, value) ->
			TestSecretTable.insert { statement ->
				statement[TestSecretTable.project_id] = projectId
				statement[TestSecretTable.target_id] = key
				statement[TestSecretTable.secret] = value
			}
		}
	}

	// endregion

	// region Scans and API explores

	override fun listScans(projectId: String): List<TestScanResponse> = listScanValues(projectId, "web")
		.map { value -> Json.mapper.readValue(value, TestScanResponse::class.java) }

	/**
	 * The lookup matches both id and kind, so asking for an API explore's id as a web scan gives
	 * null.
	 */
	override fun getScan(id: String): TestScanResponse? = findScanValue(id, "web")
		?.let { value -> Json.mapper.readValue(value, TestScanResponse::class.java) }

	/**
	 * The return value is the list of ids that `recordScan` evicted, not including ids spared
	 * through `names`.
	 */
	override fun storeScan(scan: TestScanResponse, keep: Int, names: Set<String>): List<String> = recordScan(
		id = scan.id,
		project = scan.project,
		kind = "web",
		target = scan.target,
		startedAt = scan.startedAt,
		value = Json.write(scan),
		keep = keep,
		names = names
	)

	/**
	 * API explores come back newest first, in the same order as web scans, because both go through
	 * `listScanValues`.
	 */
	override fun listApiExplores(projectId: String): List<TestApiExploreResponse> = listScanValues(projectId, "api")
		.map { value -> Json.mapper.readValue(value, TestApiExploreResponse::class.java) }

	override fun getApiExplore(id: String): TestApiExploreResponse? = findScanValue(id, "api")
		?.let { value -> Json.mapper.readValue(value, TestApiExploreResponse::class.java) }

	override fun storeApiExplore(explore: TestApiExploreResponse, keep: Int, names: Set<String>): List<String> =
		recordScan(
			id = explore.id,
			project = explore.project,
			kind = "api",
			target = explore.target,
			startedAt = explore.startedAt,
			value = Json.write(explore),
			keep = keep,
			names = names
		)

	/**
	 * Rows are sorted newest first by started_at, with ties broken by id descending. This is the
	 * same ranking `recordScan` uses to decide what to keep.
	 */
	private fun listScanValues(projectId: String, kind: String): List<String> = database.transaction {
		TestExploreTable
			.select(TestExploreTable.value)
			.where { (TestExploreTable.project_id eq projectId) and (TestExploreTable.kind eq kind) }
			.orderBy(TestExploreTable.started_at, SortOrder.DESC)
			.orderBy(TestExploreTable.id, SortOrder.DESC)
			.map { row -> row[TestExploreTable.value] }
	}

	private fun findScanValue(id: String, kind: String): String? = database.transaction {
		TestExploreTable
			.select(TestExploreTable.value)
			.where { (TestExploreTable.id eq id) and (TestExploreTable.kind eq kind) }
			.singleOrNull()
			?.get(TestExploreTable.value)
	}

	/**
	 * Upserts the snapshot, then deletes and hands back the ids past the
	 * newest [keep] of its project and kind, leaving out those in [names].
	 */
	private fun recordScan(
		id: String,
		project: String,
		kind: String,
		target: String?,
		startedAt: Long,
		value: String,
		keep: Int,
		names: Set<String>
	): List<String> = database.writeTransaction {
		// The upsert comes first, so the new snapshot is ranked together with the older ones. With
		// a keep of 0, the row just written is evicted too unless its id is in `names`.
		TestExploreTable.upsert { statement ->
			statement[TestExploreTable.id] = id
			statement[TestExploreTable.project_id] = project
			statement[TestExploreTable.kind] = kind
			statement[TestExploreTable.target_id] = target
			statement[TestExploreTable.started_at] = startedAt
			statement[TestExploreTable.value] = value
		}
		// For example, take keep 2 and rows A, B, C and D with started_at 50, 40, 30 and 20, and
		// names {C}. `drop` leaves C and D, and the filter spares C, so only D is deleted and
		// returned. A spared id still takes a place past `keep` and does not push another row back
		// into range. A negative keep makes `drop` throw.
		val evicted = TestExploreTable
			.select(TestExploreTable.id)
			.where { (TestExploreTable.project_id eq project) and (TestExploreTable.kind eq kind) }
			.orderBy(TestExploreTable.started_at, SortOrder.DESC)
			.orderBy(TestExploreTable.id, SortOrder.DESC)
			.drop(keep)
			.map { row -> row[TestExploreTable.id] }
			.filterNot { name -> name in names }
		// The delete is skipped when nothing was evicted, so no statement runs with an empty IN
		// list.
		if (evicted.isNotEmpty()) {
			TestExploreTable.deleteWhere { TestExploreTable.id inList evicted }
		}
		evicted
	}

	// endregion

	// region Use cases

	override fun listUseCaseRows(projectId: String): List<UseCaseRow> = database.transaction {
		// Rows are ordered by created_at, with key breaking ties. Each row is rebuilt from its
		// JSON value column, not from the separate columns.
		TestUseCaseTable
			.selectAll()
			.where { TestUseCaseTable.project eq projectId }
			.orderBy(TestUseCaseTable.created_at)
			.orderBy(TestUseCaseTable.key)
			.map { row -> Json.mapper.readValue(row[TestUseCaseTable.value], UseCaseRow::class.java) }
	}

	/**
	 * Each row is upserted on its own, inside one write transaction. The title column takes
	 * `named` when it is set and `title` otherwise, and the full row is stored as JSON.
	 */
	override fun saveUseCaseRows(rows: List<UseCaseRow>) = database.writeTransaction {
		rows.forEach { row ->
			TestUseCaseTable.upsert { statement ->
				statement[TestUseCaseTable.project] = row.project
				statement[TestUseCaseTable.key] = row.key
				statement[TestUseCaseTable.title] = row.named ?: row.title
				statement[TestUseCaseTable.approved] = row.approved
				statement[TestUseCaseTable.deleted] = row.deleted
				statement[TestUseCaseTable.created_at] = row.createdAt
				statement[TestUseCaseTable.updated_at] = row.updatedAt
				statement[TestUseCaseTable.value] = Json.write(row)
			}
		}
	}

	// endregion

	// region Cases

	override fun listTestCases(projectId: String): List<TestCaseResponse> = database.transaction {
		TestCaseTable
			.selectAll()
			.where { TestCaseTable.project_id eq projectId }
			.orderBy(TestCaseTable.created_at)
			.orderBy(TestCaseTable.id)
			.map { row -> Json.mapper.readValue(row[TestCaseTable.value], TestCaseResponse::class.java) }
	}

	override fun getTestCase(id: String): TestCaseResponse? = database.transaction {
		TestCaseTable
			.selectAll()
			.where { TestCaseTable.id eq id }
			.singleOrNull()
			?.let { row -> Json.mapper.readValue(row[TestCaseTable.value], TestCaseResponse::class.java) }
	}

	/**
	 * Because lastRun is set to null before writing, every case read back through `getTestCase` or
	 * `listTestCases` has a null lastRun.
	 */
	override fun saveTestCase(testCase: TestCaseResponse): Unit = database.writeTransaction {
		TestCaseTable.upsert { statement ->
			statement[TestCaseTable.id] = testCase.id
			statement[TestCaseTable.project_id] = testCase.project
			// A blank use case, such as "  ", is stored as null, the same as a missing one.
			statement[TestCaseTable.use_case] = testCase.definition.useCase?.takeIf { value -> value.isNotBlank() }
			statement[TestCaseTable.created_at] = testCase.createdAt
			statement[TestCaseTable.updated_at] = testCase.updatedAt
			// The stored copy leaves one field empty.
			statement[TestCaseTable.value] = Json.write(testCase.copy(lastRun = null))
		}
	}

	override fun deleteTestCase(id: String): Unit = database.writeTransaction {
		// The case's runs are deleted before the case, in the same write transaction.
		TestRunTable.deleteWhere { TestRunTable.case_id eq id }
		TestCaseTable.deleteWhere { TestCaseTable.id eq id }
	}

	// endregion

	// region Case runs

	override fun listTestRuns(caseId: String, limit: Int): List<TestRunResponse> = database.transaction {
		// This returns at most `limit` runs, newest first, ranked the same way `saveTestRun` ranks
		// runs for eviction.
		TestRunTable
			.selectAll()
			.where { TestRunTable.case_id eq caseId }
			.orderBy(TestRunTable.started_at, SortOrder.DESC)
			.orderBy(TestRunTable.id, SortOrder.DESC)
			.limit(limit)
			.map { row -> Json.mapper.readValue(row[TestRunTable.value], TestRunResponse::class.java) }
	}

	override fun saveTestRun(run: TestRunResponse, keep: Int) = database.writeTransaction {
		// A run without a caseId throws here, before anything is written.
		val caseId = run.caseId ?: throw IllegalArgumentException("Only a saved case's run is kept.")
		TestRunTable.upsert { statement ->
			statement[TestRunTable.id] = run.id
			statement[TestRunTable.case_id] = caseId
			statement[TestRunTable.project_id] = run.project
			statement[TestRunTable.started_at] = run.startedAt
			statement[TestRunTable.value] = Json.write(run)
		}
		// Keep the newest [keep] runs of the case, drop the rest.
		val evicted = TestRunTable
			.select(TestRunTable.id)
			.where { TestRunTable.case_id eq caseId }
			.orderBy(TestRunTable.started_at, SortOrder.DESC)
			.orderBy(TestRunTable.id, SortOrder.DESC)
			.drop(keep)
			.map { row -> row[TestRunTable.id] }
		// The delete also matches on case_id, so only this case's runs go. For example, with keep
		// 10 and 12 stored runs, the two oldest are deleted. A negative keep makes `drop` throw.
		if (evicted.isNotEmpty()) {
			TestRunTable.deleteWhere {
				(TestRunTable.case_id eq caseId) and (TestRunTable.id inList evicted)
			}
		}
	}

	// endregion

	private fun ResultRow.toProject(): TestProjectResponse = TestProjectResponse(
		id = this[TestProjectTable.id],
		root = this[TestProjectTable.root],
		name = this[TestProjectTable.name],
		path = this[TestProjectTable.path],
		createdAt = this[TestProjectTable.created_at],
		updatedAt = this[TestProjectTable.updated_at]
	)

	/**
	 * Closing is handed to the underlying `SqliteDatabase`.
	 */
	override fun close() = database.close()

	companion object {
		// The database file is testpilot.db inside `directory`. The schema is version 4, lists all
		// six tables this store uses and turns on WAL mode.
		fun open(directory: Path): SqliteTestStore = SqliteTestStore(
			SqliteDatabase.open(
				file = directory.resolve("testpilot.db"),
				schema = SqliteDatabase.Schema(
					version = 4,
					tables = listOf(
						TestProjectTable,
						TestSecretTable,
						TestExploreTable,
						TestUseCaseTable,
						TestCaseTable,
						TestRunTable
					),
					walMode = true
				)
			)
		)
	}
}
