/*
 * Keeps one Entry per component id in `entries` and reconciles those entries with layouts,
 * commands and the cold-launch snapshot. `accept` first moves unclaimed islands to new ids, then
 * forgets page state for absent ids, registers types, mounts islands for active components and
 * destroys what is no longer claimed. `command` delivers to a mounted island or queues until
 * `accept` mounts one through `ensureIsland`, which replays the queue in order. Failures go
 * through `reportError`, which marks the entry errored so it blocks further mounts and commands
 * until `forgetPage` clears it. `hostResumed` is shared with `constructIsland`, so late-mounted
 * islands start in the current host state.
 */
package io.ionic.libs.ionnativeislandslib

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * The mounted islands: which native component instances exist and what state
 * each one holds. An entry can outlive the page that declared it: while an
 * island stays mounted its entry is kept, and a later component of the same
 * type may adopt it by portal key or as a snapshot island.
 *
 * Island events are delivered on the main thread and dropped when the entry
 * no longer holds the island that emitted them.
 *
 * A single host-resume flag governs every mounted island: resume when the
 * host resumes, pause when it pauses.
 */
internal class NIMountedIslands(
  private val events: (String, JSONObject) -> Unit,
  private val mainHandler: Handler,
  private val stage: () -> NIIslandStage?,
  private val activity: () -> Activity?,
  private val propertiesChanged: () -> Unit,
) {
  /**
   * Per-id state: the first type claimed wins, and an island plus its properties can outlive the
   * page state that `forgetPage` clears.
   */
  internal class Entry {
    var type: String? = null
    var island: NativeIsland? = null
    /**
     * Commands waiting for a mounted island; `deliverPending` replays them in order, and
     * `reportError` discards them.
     */
    val pending = ArrayList<NIIslandCommand>()
    /**
     * Set only by `reportError`; while true, `ensureIsland` refuses to mount and `command` fails
     * immediately. Only `forgetPage` clears it.
     */
    var errored = false
    /** The logical instance this entry's island exists for; null while pending. */
    var instance: Int? = null
    /** Merged properties delivered by create and update commands. */
    var properties: MutableMap<String, Any?>? = null
    /** The island came from a cold-launch snapshot, not from a Host command. */
    var fromSnapshot = false
    /** Graph portal key declared by the current Host component. */
    var portal: String? = null

    /** Forget the page: the next page's claim on this id gets a clean slate. */
    fun forgetPage() {
      // Island, properties, fromSnapshot and portal are left untouched, so a mounted island
      // survives a page change.
      type = null
      pending.clear()
      errored = false
      instance = null
    }

    /**
     * `portal` is not checked, so an entry holding only a portal key still counts as empty and
     * gets pruned.
     */
    val isEmpty get() = type == null && island == null && pending.isEmpty()
      && !errored && instance == null && properties == null && !fromSnapshot
  }

  /**
   * Keyed by component id; many private helpers create entries on demand through `entry`.
   */
  internal val entries = HashMap<String, Entry>()
  /**
   * Read by `constructIsland` so a newly built island starts resumed or paused to match the host.
   */
  private var hostResumed = false

  /** True when no component is mounted. */
  val isEmpty: Boolean get() = entries.values.none { it.island != null }

  /** Tell a mounted island whether any part of it is on screen. No-op for unmounted/unknown. */
  fun setViewportVisible(id: String, visible: Boolean) {
    entries[id]?.island?.setViewportVisible(visible)
  }

  /** A copy of one component's merged properties, or an empty map. */
  fun properties(id: String): Map<String, Any?> =
    entries[id]?.properties?.toMap() ?: emptyMap()

  // MARK: Host events

  /** Record the host state and resume or pause every mounted island. */
  fun setHostResumed(resumed: Boolean) {
    hostResumed = resumed
    for (island in islands()) if (resumed) island.onResume() else island.onPause()
  }

  // MARK: Layout

  /**
   * Apply a layout: hand mounted islands over to the components that adopt
   * them, register each component's type, mount missing islands for active
   * components, destroy islands the layout no longer claims and prune dead
   * entries. Returns the effective components; a component whose type
   * conflicts is dropped, and an active component whose island cannot be
   * shown is returned inactive.
   */
  fun accept(layout: NILayout, adoptSnapshot: Boolean): List<IslandComponent> {
    // Runs before `retain`, so pending commands, errors and instances are copied from unclaimed
    // entries before `forgetPage` wipes them.
    transferPortalsAndSnapshotIslands(layout.components, adoptSnapshot)

    // Inactive components count here too, so their page state is kept.
    retain(layout.components.mapTo(HashSet()) { it.id })

    val effective = layout.components.mapNotNull { component ->
      if (!registerType(component.id, component.type)) {
        reportError(component.id, "invalid_request: component type does not match its registered layout type")
        return@mapNotNull null
      }
      var mounted = component
      if (component.active) {
        val cutouts = layout.cutouts[component.id] ?: emptyList()
        val exclusions = layout.exclusions[component.id] ?: emptyList()
        val entry = NativeIslandsRegistry.entry(component.type)
        // Example: on OVERLAY with exclusions [a] and cutouts [a] the surface is supported; with
        // exclusions [b] and cutouts [a] it is not.
        val unsupported = entry?.requiresUnobscuredSurface == true &&
          (component.plane != NIHostPlane.OVERLAY || exclusions.any { it !in cutouts })
        if (unsupported) {
          reportError(component.id, "unsupported_surface: protected native surface is below the WebView or shown where it cannot take touches")
        }
        // Short-circuits: an unsupported component never gets an island constructed, and
        // `reportError` has marked it errored.
        if (unsupported || !ensureIsland(component.id, component.type)) {
          mounted = component.copy(active = false, portal = null)
        }
      }
      mounted
    }
    // Effective ids include components turned inactive, so only ids dropped for a type conflict or
    // missing from the layout lose their islands.
    destroyIslandsOutside(effective.mapTo(HashSet()) { it.id })
    for (component in effective) entries[component.id]?.portal = component.portal
    return effective
  }

  // MARK: Commands

  /**
   * Validate a command, register its type, and deliver it to the mounted
   * island, or queue it until the island is mounted.
   */
  fun command(
    command: NIIslandCommand,
    failure: (code: String, message: String) -> Unit,
    complete: () -> Unit,
  ) {
    val existing = entries[command.island]
    // The type check comes before validation; a new id has no type yet and always passes.
    if (existing?.type != null && existing.type != command.type) {
      failure("invalid_request", "component type does not match its registered layout type")
      return
    }
    // Null means the command is valid; otherwise its code and message are passed to `failure`.
    val validationFailure = commandError(command.island, command.type, command.method, command.params)
    if (validationFailure != null) {
      failure(validationFailure.code, validationFailure.message)
      return
    }
    registerType(command.island, command.type)

    val entry = entry(command.island)
    val target = entry.island
    if (target != null && !entry.errored) {
      try {
        // Throws for an unsupported method or when the island's own handler throws.
        deliver(command.island, target, command.method, command.params, command.instance)
      } catch (throwable: Throwable) {
        // Tears the island down and emits `islandError` as well as failing this command.
        failIsland(command.island, throwable)
        failure("handler_failed", throwable.message ?: "native command handler failed")
        return
      }
    } else if (entry.errored) {
      failure("handler_failed", "native component failed to mount")
      return
    } else {
      // Flushed by `ensureIsland` when a later `accept` mounts the island.
      entry.pending.add(command) // construct, then deliver in order
    }
    // Reached both after delivery and after queueing.
    complete()
  }

  // MARK: Cold-launch snapshot

  /**
   * Mount the cold-launch snapshot's islands ahead of mount commands with
   * `create(properties)` in declaration order, marking their entries as
   * snapshot-origin. Mounts nothing when any declared type is unregistered.
   */
  fun mountSnapshot(
    snapshot: NativeIslandsLaunchCache.Snapshot,
    createFailed: () -> Unit,
  ): List<IslandComponent> {
    // All-or-nothing: one unregistered type cancels the whole snapshot.
    if (snapshot.entries.any { NativeIslandsRegistry.entry(it.component.type) == null }) return emptyList()
    val mounted = ArrayList<IslandComponent>()
    for (cache in snapshot.entries) {
      val id = cache.component.id
      registerType(id, cache.component.type)
      // A failed construction is already reported; the remaining entries still mount.
      val island = constructIsland(id, cache.component.type) ?: continue
      try {
        // On a throw the island is detached, unplaced and its entry removed, which also discards
        // the errored flag set earlier.
        island.create(cache.properties)
      } catch (exception: Exception) {
        (island as? NativeIslandEventEmitting)?.setEventSink(null)
        stage()?.removeIsland(id)
        entries.remove(id)
        runCatching { island.onDestroy() }
        createFailed()
        continue
      }
      val entry = entry(id)
      // Copied so later update merges never alter the snapshot's map.
      entry.properties = HashMap(cache.properties)
      // Makes the first `create` command update this island instead of creating it again, and lets
      // `transferPortalsAndSnapshotIslands` adopt it.
      entry.fromSnapshot = true
      entry.portal = cache.component.portal
      mounted.add(cache.component)
    }
    return mounted
  }

  // MARK: Lifecycle

  /**
   * Forget every entry's page state while keeping mounted islands, their
   * types, properties and snapshot origins, then drop entries left empty.
   */
  fun resetKeepingIslands() {
    for (entry in entries.values) {
      val type = entry.type
      entry.forgetPage()
      // The type survives only alongside a mounted island, so an emptied id can be claimed by a
      // different type.
      if (entry.island != null) entry.type = type
    }
    entries.values.removeAll { it.isEmpty }
  }

  /** Destroy every island, remove them from the stage, and flush the table. */
  fun destroyAll() {
    stage()?.removeAllIslands()
    // Stage views are removed before the islands are destroyed.
    for (island in islands()) island.onDestroy()
    entries.clear()
  }

  private fun islands(): List<NativeIsland> = entries.values.mapNotNull { it.island }

  private fun entry(id: String): Entry = entries.getOrPut(id) { Entry() }

  /**
   * The first type wins; returns true when the stored type matches the requested one.
   */
  private fun registerType(id: String, type: String): Boolean {
    val entry = entry(id)
    if (entry.type == null) entry.type = type
    return entry.type == type
  }

  /** Page teardown: forget pages, flush empties, destroy nothing. */
  private fun retain(ids: Set<String>) {
    val iterator = entries.entries.iterator()
    while (iterator.hasNext()) {
      val (id, entry) = iterator.next()
      if (id !in ids) {
        entry.forgetPage()
        if (entry.isEmpty) iterator.remove()
      }
    }
  }

  /** Destroy mounted islands whose ids are not live, then prune the rest. */
  private fun destroyIslandsOutside(liveIds: Set<String>) {
    // Iterates over a copy because entries are removed inside the loop.
    for ((id, entry) in entries.toList()) {
      val island = entry.island ?: continue
      if (id in liveIds) continue
      stage()?.removeIsland(id)
      island.onDestroy()
      entries.remove(id)
    }
    // Forgets page state for non-live ids that have no island and prunes them if they are empty.
    retain(liveIds)
  }

  /**
   * Mount the island when absent and deliver its pending commands; false when
   * the entry has errored or the island cannot be mounted.
   */
  private fun ensureIsland(id: String, type: String): Boolean {
    val entry = entries[id]
    if (entry?.errored == true) return false
    // Uses the existing island, otherwise constructs one, and returns false when construction
    // fails.
    entry?.island ?: constructIsland(id, type) ?: return false
    return deliverPending(id)
  }

  /**
   * Construct and place a new island, or report an unknown type or a
   * throwing factory.
   */
  private fun constructIsland(id: String, type: String): NativeIsland? {
    val registered = NativeIslandsRegistry.entry(type)
    val hostStage = stage()
    val currentActivity = activity()
    // A missing stage or activity is also reported as `unknown_type`.
    if (registered == null || hostStage == null || currentActivity == null) {
      reportError(id, "unknown_type: $type")
      return null
    }
    val island = try {
      registered.factory.invoke(hostStage.viewContext, currentActivity)
    } catch (exception: Exception) {
      // `simpleName` is empty for anonymous classes, which is why the message falls back to
      // "Exception".
      val name = exception.javaClass.simpleName
      reportError(id, "handler_failed: factory for $type threw ${name.ifEmpty { "Exception" }}")
      return null
    }
    // The entry holds the island before its sink is bound and its view is placed.
    entry(id).island = island
    bindEventSink(id, island)
    hostStage.setIslandView(
      id,
      island.view,
      registered.accessibility,
      registered.requiresUnobscuredSurface,
    )
    if (hostResumed) {
      island.onResume()
    } else {
      island.onPause()
    }
    return island
  }

  /** Deliver in order; stop at the first failure. */
  private fun deliverPending(id: String): Boolean {
    val entry = entries[id] ?: return true
    // Copied and cleared first, so a failure drops the remaining commands and `reportError`
    // clearing `pending` cannot disturb this loop.
    val commands = entry.pending.toList()
    entry.pending.clear()
    for (command in commands) {
      // Looked up again each time, because a `create` may replace the island or clear it.
      val island = entries[id]?.island ?: return false
      try {
        deliver(id, island, command.method, command.params, command.instance)
      } catch (throwable: Throwable) {
        failIsland(id, throwable)
        return false
      }
    }
    return true
  }

  /** Invalidate a failing native surface and report one component-scoped error. */
  private fun failIsland(id: String, throwable: Throwable) {
    val entry = entries[id]
    val island = entry?.island
    if (entry != null && island != null) {
      // Clearing the field first makes the identity check in `bindEventSink` drop later events;
      // `runCatching` ensures destruction and the report still happen.
      entry.island = null
      runCatching {
        (island as? NativeIslandEventEmitting)?.setEventSink(null)
        stage()?.removeIsland(id)
      }
      runCatching { island.onDestroy() }
    }
    reportError(id, "handler_failed: ${throwable.message ?: "native command handler failed"}")
  }

  private fun bindEventSink(id: String, island: NativeIsland) {
    if (island !is NativeIslandEventEmitting) return
    island.setEventSink { event, payload ->
      val detail = nativeIslandEventPayload(id, payload)
      val deliver = Runnable {
        val entry = entries[id] ?: return@Runnable
        // Compares by identity, so events from a replaced or failed island are dropped.
        if (entry.island !== island) return@Runnable // instance transitioned: stale delivery
        // The instance is read when the event is delivered, not when it is emitted.
        entry.instance?.let { detail.put("instance", it) }
        events(event, detail)
      }
      if (Looper.myLooper() == Looper.getMainLooper()) {
        deliver.run()
      } else {
        mainHandler.post(deliver)
      }
    }
  }

  /** Apply one create or update command to a mounted island. */
  private fun deliver(
    id: String,
    island: NativeIsland,
    method: String,
    properties: Map<String, Any?>,
    instance: Int?,
  ) {
    when (method) {
      "create" -> create(id, island, properties, instance = instance!!)
      "update" -> {
        val entry = entry(id)
        // Merges instead of replacing: {a:1} followed by an update of {b:2} stores {a:1,b:2},
        // while the island receives only {b:2}.
        entry.properties = (entry.properties ?: HashMap()).also { it.putAll(properties) }
        island.update(properties)
      }
      else -> throw IllegalArgumentException("unsupported native component command '$method'")
    }
    // Called only after a create or update succeeds.
    propertiesChanged()
  }

  /**
   * Create the island for a first instance, update it for the same instance or
   * a snapshot island, and replace it when the instance changes.
   */
  private fun create(id: String, island: NativeIsland, properties: Map<String, Any?>, instance: Int) {
    val entry = entry(id)
    // Create replaces the merged properties wholesale.
    entry.properties = HashMap(properties)
    val existing = entry.instance
    entry.instance = instance
    // The snapshot island was already created with snapshot properties, so the first create only
    // updates it.
    if (entry.fromSnapshot) {
      entry.fromSnapshot = false
      island.update(properties)
      return
    }
    // Example: stored null with instance 3 gives create; stored 3 with 3 gives update; stored 3
    // with 4 gives a replacement island.
    when (existing) {
      null -> island.create(properties)
      instance -> island.update(properties)
      else -> {
        (island as? NativeIslandEventEmitting)?.setEventSink(null)
        val replacement = constructIsland(id, entry.type!!)
        // A failed construction has already been reported; the id is then left without island or
        // properties.
        if (replacement == null) {
          stage()?.removeIsland(id)
          entry.island = null
          entry.properties = null
        }
        // The old island is destroyed whether or not a replacement was built.
        island.onDestroy()
        replacement?.create(properties)
      }
    }
  }

  /**
   * Report one component-scoped error with its best known instance, clearing
   * queued commands. Repeat reports are suppressed until the entry is reset.
   */
  private fun reportError(id: String, reason: String) {
    val entry = entry(id)
    // Falls back to the instance of the most recently queued command that carries one.
    val contextInstance = entry.instance
      ?: entry.pending.asReversed().firstNotNullOfOrNull { it.instance }
    entry.pending.clear()
    entry.instance = null
    // Pending commands and the instance are cleared even when the report itself is suppressed.
    if (entry.errored) return
    entry.errored = true
    events(
      "islandError",
      JSONObject().put("island", id).put("reason", reason).apply {
        contextInstance?.let { put("instance", it) }
      },
    )
  }

  /**
   * Move mounted islands that are no longer claimed onto active components
   * without an island: first by matching portal key, then, when allowed, a
   * snapshot island of the same type.
   */
  private fun transferPortalsAndSnapshotIslands(
    components: List<IslandComponent>,
    adoptSnapshot: Boolean,
  ) {
    // Only active ids are live, so islands held by inactive or absent ids can be adopted.
    val liveIds = components.filter { it.active }.map { it.id }.toHashSet()
    val adopted = HashSet<String>()
    for (component in components.filter { it.active }) {
      if (entries[component.id]?.island != null) continue
      val candidates = entries
        .filter { (key, value) ->
          value.island != null && key !in liveIds && key !in adopted && value.type == component.type
        }
        .keys
        .sorted()
      // An empty portal key is ignored; the snapshot fallback applies only when `adoptSnapshot` is
      // true.
      val previousId = component.portal
        ?.takeIf(String::isNotEmpty)
        ?.let { portal -> candidates.firstOrNull { entries[it]?.portal == portal } }
        ?: candidates.firstOrNull { adoptSnapshot && entries[it]?.fromSnapshot == true }
        ?: continue
      val previous = entries.remove(previousId) ?: continue
      val previousIsland = previous.island ?: continue
      adopted.add(previousId)
      val current = entry(component.id)
      current.island = previousIsland
      bindEventSink(component.id, previousIsland)
      previous.type?.let { current.type = it }
      // The previous entry's queued commands run before any queued on the adopting entry.
      current.pending.addAll(0, previous.pending)
      if (previous.errored) current.errored = true
      // An instance the adopting entry already has is kept.
      if (current.instance == null) current.instance = previous.instance
      previous.properties?.let { current.properties = it }
      if (previous.fromSnapshot) current.fromSnapshot = true
      current.portal = previous.portal
      // The stage moves the view from the old id to the new one, so it is not rebuilt.
      stage()?.transferIsland(previousId, component.id)
    }
  }
}
