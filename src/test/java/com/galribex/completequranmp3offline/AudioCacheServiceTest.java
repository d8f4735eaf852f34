/*
 * Robolectric tests drive AudioCacheService against a local HTTP server that serves a fixed audio
 * body, a 404 or an HTML page. Commands go straight into onStartCommand, then the main looper is
 * idled so posted work and local broadcasts run. Worker IntentServices that the service starts are
 * taken from the shadow application and run one at a time on the test thread. Every local
 * broadcast is kept in a list, which the tests search by action and by file URI to check results
 * and the order of status changes.
 */
package com.galribex.completequranmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Shared start of every action, extra and broadcast name built below, such as PREFIX +
	 * "extra.FROM_URI".
	 */
	private static final String PREFIX = "com.galribex.completequranmp3offline.";
	/**
	 * Filled in setUp with each index cast to a byte, so the pattern wraps every 256 bytes; index
	 * 300 holds 44. Downloaded files are compared against it byte for byte.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private Application application;
	private HttpServer server;
	private String baseURI;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Collects every received broadcast in arrival order; tests clear it where one test sends
	 * several downloads.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		application = RuntimeEnvironment.getApplication();
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte) i;

		// Port 0 lets the system pick a free port, and backlog 0 takes the default; the real port
		// is read back for baseURI.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Paths ending in page.mp3 get an HTML body with a text/html type, so a 200 reply that is
		// not audio can be tested.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean page = path.endsWith("page.mp3");
			byte[] body = page ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			// Only missing.mp3 gets 404, and it still sends the audio body, so the error has to
			// come from the status code.
			exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
			try (OutputStream outputStream = exchange.getResponseBody()) {
				outputStream.write(body);
			}
		});
		server.start();
		baseURI = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		IntentFilter filter = new IntentFilter();
		// Registers every broadcast action the tests look for; an intent filter matches only when
		// it holds all of the intent's categories, so DEFAULT is added.
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"})
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);

		// Each test starts with a created service whose controller tearDown destroys.
		startService();
	}

	/**
	 * Starts a service of its own, with a fresh map, in place of the one before.
	 */
	private void startService() {
		// Destroys the previous instance so two services never run at once in one test.
		if (controller != null)
			controller.destroy();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
		server.stop(0);
	}

	/**
	 * Sends an explicit intent with an optional string extra, using flags 0 and start id 1, then
	 * idles so the work it posts to the main thread has finished before asserts.
	 */
	private void command(String action, String extra, String value) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, application, AudioCacheService.class);
		if (extra != null)
			intent.putExtra(PREFIX + "extra." + extra, value);
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs each worker that was started, as the host would, until none is left. Returns their class
	 * names in the order they ran.
	 */
	private List<String> runWorkers() throws Exception {
		List<String> names = new ArrayList<>();
		Intent next;
		// getNextStartedService removes each intent it returns, and the loop repeats because a
		// worker can start further workers.
		while ((next = shadowOf(application).getNextStartedService()) != null) {
			names.add(runWorker(next));
		}
		return names;
	}

	private String runWorker(Intent intent) throws Exception {
		// The class is looked up from the intent's component; asSubclass throws if it is not an
		// IntentService.
		Class<? extends IntentService> workerClass = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		// handleIntent runs the worker synchronously; the idle that follows delivers the
		// broadcasts it posted.
		Robolectric.buildIntentService(workerClass, intent).create().handleIntent();
		idle();
		return workerClass.getSimpleName();
	}

	/**
	 * Waits for a broadcast that follows work off the main thread, such as a FileDeleteTask.
	 */
	private Intent await(String name) throws Exception {
		// Polls for up to 500 rounds of 10 ms, about five seconds, idling each time so broadcasts
		// posted from another thread reach the receiver.
		for (int i = 0; i < 500 && find(name) == null; i++) {
			Thread.sleep(10);
			idle();
		}
		Intent found = find(name);
		assertNotNull("no broadcast " + name + " in " + broadcasts, found);
		return found;
	}

	private Intent find(String name) {
		Intent found = null;
		// Keeps the last match, so after two downloads the later one's broadcast is returned.
		for (Intent intent : broadcasts) {
			if ((PREFIX + "AudioCache.broadcast." + name).equals(intent.getAction()))
				found = intent;
		}
		return found;
	}

	private List<String> statusChanges(String theURI) {
		List<String> changes = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Only STATUS_CHANGE broadcasts whose FILE extra equals the URI count, giving that
			// URI's status history in order.
			if ((PREFIX + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())
					&& theURI.equals(intent.getStringExtra(PREFIX + "extra.FILE")))
				changes.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
		}
		return changes;
	}

	private String download(String fileName) throws Exception {
		String theURI = baseURI + fileName;
		command("DOWNLOAD", "FROM_URI", theURI);
		runWorkers();
		return theURI;
	}

	@Test
	public void downloadsFilesIntoTheCache() throws Exception {
		String first = baseURI + "001.mp3";
		String second = baseURI + "002.mp3";
		PendingIntent onAutoPlay = PendingIntent.getBroadcast(application, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

		// One download starts through the method and one through an intent; both must be queued
		// before any worker runs.
		service.startDownload(first, false, true, onAutoPlay);
		command("DOWNLOAD", "FROM_URI", second);
		// Foreground is expected to stay on while downloads wait to run.
		assertFalse(shadowOf(service).isForegroundStopped());
		assertEquals(List.of("FileDownloader", "FileDownloader"), runWorkers());

		for (String theURI : new String[] {first, second}) {
			String thePath = service.getFilePath(theURI);
			assertArrayEquals(AUDIO, Files.readAllBytes(new File(thePath).toPath()));
			assertTrue(service.hasCacheEntry(theURI));
			assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(theURI).status);
			assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(theURI));
		}
		// find returns the last DOWNLOADED, which is the second file's.
		assertEquals(second, find("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
		assertEquals(service.getFilePath(second), find("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
		// The PendingIntent given to startDownload is expected to be broadcast once the download
		// is done.
		assertEquals("test.AUTOPLAY", shadowOf(application).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A URI already cached yields ALREADY_IN_CACHE and starts no worker.
		command("DOWNLOAD", "FROM_URI", first);
		assertEquals(first, find("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.FROM_URI"));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(application).getNextStartedService());

		// A file already at the cache path is taken as it is, not fetched again.
		String third = baseURI + "010.mp3";
		File existing = new File(service.cacheMap.createFilePath(third));
		// The one-byte file must survive the download, showing an existing file is taken as it is.
		Files.write(existing.toPath(), new byte[] {7});
		command("DOWNLOAD", "FROM_URI", third);
		runWorkers();
		assertTrue(service.hasCacheEntry(third));
		assertArrayEquals(new byte[] {7}, Files.readAllBytes(existing.toPath()));
	}

	@Test
	public void downloadErrorsAreReported() throws Exception {
		// missing.mp3 must report 404 and page.mp3 must report the text/html type, both carried in
		// the FILE extra of ERROR.
		for (String fileName : new String[] {"missing.mp3", "page.mp3"}) {
			broadcasts.clear();
			String theURI = download(fileName);
			String message = find("ERROR").getStringExtra(PREFIX + "extra.FILE");
			assertTrue(message, message.contains(fileName.equals("page.mp3") ? "text/html" : "404"));
			assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(theURI).status);
			// A failed download leaves no file at the cache path.
			assertFalse(new File(service.getFilePath(theURI)).exists());
		}
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deletesACachedFile() throws Exception {
		String theURI = download("003.mp3");
		String thePath = service.getFilePath(theURI);

		// A cached file is deleted with no network as well.
		try (MockedStatic<NetworkState> offline = mockStatic(NetworkState.class)) {
			command("DELETE", "FROM_URI", theURI);
		}
		// Deletion finishes off the main thread, so the broadcast is awaited rather than found.
		assertEquals(thePath, await("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(new File(thePath).exists());
		assertFalse(service.hasCacheEntry(theURI));

		// A non-empty folder in the file's place can't be deleted.
		File folder = new File(thePath);
		// A folder with a child at the file's path makes the deletion fail; setDownloadedFlag puts
		// the entry back so DELETE has something to remove.
		assertTrue(new File(folder, "inside").mkdirs());
		service.setDownloadedFlag(theURI, true);
		command("DELETE", "FROM_URI", theURI);
		// The error text is the resource string formatted with the path, and the entry must still
		// be there.
		assertEquals(application.getString(R.string.unable_to_delete_file, thePath),
				await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertTrue(service.hasCacheEntry(theURI));
	}

	@Test
	public void savedCacheLoadsBackIntoAFreshMap() throws Exception {
		String theURI = download("004.mp3");
		command("SAVE_CACHE", "FILENAME", "saved.cache");
		// Saving starts exactly one AudioCacheSaver.
		assertEquals(List.of("AudioCacheSaver"), runWorkers());
		assertEquals("saved.cache", find("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

		String thePath = service.getFilePath(theURI);
		// After null is registered under the name and a new service starts, the URI is untracked,
		// so the entry found later can only come from the saved file.
		AudioCacheService.registerCacheMap("saved.cache", null);
		startService();
		assertFalse(service.isTracked(theURI));
		service.switchCacheFile("saved.cache", false);
		runWorkers();
		assertEquals("saved.cache", find("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
		assertTrue(service.hasCacheEntry(theURI));
		// The entry read back keeps its original file path.
		assertEquals(thePath, service.getFilePath(theURI));
	}

	@Test
	public void loadingAMissingCacheFileIsAnError() throws Exception {
		// Loading a file that does not exist sends ERROR and never LOADED.
		command("LOAD_CACHE", "FILENAME", "absent.cache");
		runWorkers();
		assertNotNull(find("ERROR"));
		assertNull(find("LOADED"));
	}

	@Test
	public void loadAskedDuringASaveWaitsForIt() throws Exception {
		// Makes queued.cache current, so SAVE_CACHE and LOAD_CACHE with no FILENAME extra are
		// expected to use it.
		service.switchCacheFile("queued.cache", false);
		runWorkers();
		service.setStatus(baseURI + "005.mp3", CacheItem.CacheItemStatus.QUEUED);

		command("SAVE_CACHE", null, null);
		command("LOAD_CACHE", null, null);
		// Only the saver is started; the load waits until the saver has run, and then exactly one
		// loader starts.
		Intent saver = shadowOf(application).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
		assertNull(shadowOf(application).getNextStartedService());

		runWorker(saver);
		assertNotNull(find("SAVED"));
		assertEquals(List.of("AudioCacheLoader"), runWorkers());
		assertEquals("queued.cache", find("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
		// The QUEUED status set before the save survives the reload.
		assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getCacheItem(baseURI + "005.mp3").status);
	}

	@Test
	public void mergeAndDeleteLoadTakesTheOldFileIn() throws Exception {
		// Entry 006 is saved into old.cache, then old.cache is unregistered and a new service
		// starts, which holds only the QUEUED 007.
		service.setDownloadedFlag(baseURI + "006.mp3", true);
		command("SAVE_CACHE", "FILENAME", "old.cache");
		runWorkers();
		AudioCacheService.registerCacheMap("old.cache", null);
		startService();
		service.setStatus(baseURI + "007.mp3", CacheItem.CacheItemStatus.QUEUED);

		// The loader is started directly with MERGE_AND_DELETE set to true.
		Intent loader = new Intent(application, AudioCacheLoader.class);
		loader.putExtra(PREFIX + "extra.FILENAME", "old.cache");
		loader.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
		runWorker(loader);

		assertEquals("old.cache", find("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
		assertTrue(service.hasCacheEntry(baseURI + "006.mp3"));
		assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getCacheItem(baseURI + "007.mp3").status);
		// After the merge old.cache is unregistered and flagged not found, and its file is removed
		// later, so the loop polls for up to about five seconds.
		assertNull(AudioCacheService.getCacheMap("old.cache"));
		assertTrue(AudioCacheService.hasNotFoundFlag(application, "old.cache"));
		for (int i = 0; i < 500 && application.getFileStreamPath("old.cache").exists(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertFalse(application.getFileStreamPath("old.cache").exists());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String theURI = baseURI + "008.mp3";
		service.switchCacheFile("first.cache", false);
		command("DOWNLOAD", "FROM_URI", theURI);
		// The cache file is switched before the download worker runs, so the result must be
		// written to first.cache, through an AudioCacheUpdater, and not to the current map.
		service.switchCacheFile("second.cache", false);

		assertTrue(runWorkers().contains("AudioCacheUpdater"));
		assertEquals(theURI, find("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
		AudioCacheMap written = AudioCacheMap.readFile(application, "first.cache");
		assertTrue(written.hasEntry(theURI));
		// The written entry's path matches the one held by the registered first.cache map.
		assertEquals(AudioCacheService.getCacheMap("first.cache").getFilePath(theURI), written.getFilePath(theURI));
		assertFalse(service.isTracked(theURI));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void boundClientsAndSetItemChangeStatus() {
		String theURI = baseURI + "009.mp3";
		// onBind returns a LocalBinder whose getService is the running instance itself.
		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(application, AudioCacheService.class))).getService();
		assertSame(service, bound);

		bound.setStatus(theURI, CacheItem.CacheItemStatus.QUEUED);
		idle();
		assertTrue(bound.isTracked(theURI));
		assertEquals(CacheItem.CacheItemStatus.QUEUED, bound.getCacheItem(theURI).status);

		// SET_ITEM carries the status as a name string, here CANCELLED, and is sent with start id
		// 2.
		Intent intent = new Intent(PREFIX + "AudioCache.action.SET_ITEM", null, application, AudioCacheService.class);
		intent.putExtra(PREFIX + "extra.FROM_URI", theURI);
		intent.putExtra(PREFIX + "extra.STATUS", "CANCELLED");
		service.onStartCommand(intent, 0, 2);
		idle();
		// The history holds exactly the QUEUED from setStatus and the CANCELLED from SET_ITEM.
		assertEquals(List.of("QUEUED", "CANCELLED"), statusChanges(theURI));
		assertEquals(CacheItem.CacheItemStatus.CANCELLED, bound.getCacheItem(theURI).status);
	}
}
