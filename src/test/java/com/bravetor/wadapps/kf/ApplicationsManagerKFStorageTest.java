/*
 * Exercises the storage-backed manager end to end against a temporary directory. Each test
 * configures the service lookup through system properties and gets a fresh manager. It then checks
 * files on disk, the manager's listing, the kernel's feature states and the notifications that a
 * recording listener collects. Feature bytes are small text descriptions naming the kernel they
 * target, and signed commands are built in the layout NoVerifySignedCommandUnwrapper reads.
 * Unsigned installs are stored under the name from getApplicationStorageIdentifier, signed ones as
 * numbered .sfo files.
 */
package com.bravetor.wadapps.kf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bravetor.security.command.CommandUnwrapper;
import com.bravetor.security.command.InvalidCommandFormatException;
import com.bravetor.security.command.NoVerifySignedCommandUnwrapper;

import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.kf.Feature;
import ej.kf.Kernel;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationLifecycleListener;
import ej.wadapps.admin.ApplicationOperationException;
import ej.wadapps.admin.ApplicationsManager;
import ej.wadapps.storage.DirectoryStorage;
import ej.wadapps.storage.Storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationsManagerKFStorageTest {

	/**
	 * Tells the listeners in the caller's thread.
	 */
	public static class DirectExecutor implements Executor {
		/**
		 * With this executor the listener runs inside the call that changed the state, so told is
		 * complete as soon as install, start, stop or uninstall returns.
		 */
		@Override
		public void execute(Runnable command) {
			command.run();
		}
	}

	/**
	 * Tells the listeners in a new thread, kept for the test to follow.
	 */
	public static class ThreadExecutor implements Executor {
		/**
		 * The field is static because the service lookup creates the executor by reflection and
		 * the test holds no reference to it. It is volatile so any thread reading it sees the
		 * latest thread started.
		 */
		static volatile Thread thread;

		@Override
		public void execute(Runnable command) {
			thread = new Thread(command);
			thread.start();
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The kernel is shared by all tests, so each feature file gets a new name.
	 */
	private static int features;

	private Path store;

	private ApplicationsManagerKFStorage manager;

	private final List<String> told = new ArrayList<>();

	@Before
	public void setUp() {
		// TemporaryFolder gives every test an empty directory, so stored() starts empty.
		this.store = this.folder.getRoot().toPath();
		System.setProperty("ej.wadapps.storage.directory", this.store.toString());
		System.setProperty(Storage.class.getName(), DirectoryStorage.class.getName());
		// System properties outlive a test in the JVM, so the executor is set back here after a
		// test switches it to ThreadExecutor.
		System.setProperty(Executor.class.getName(), DirectExecutor.class.getName());
		System.setProperty(CommandUnwrapper.class.getName(), NoVerifySignedCommandUnwrapper.class.getName());
		System.setProperty(ApplicationsManager.class.getName(), ApplicationsManagerKFStorage.class.getName());
		this.manager = newManager();
	}

	/**
	 * The service loader builds a new instance on each call, so a second call gives an independent
	 * manager over the same directory, as a restart would. Each manager gets the recorder that
	 * appends identifier and state to told.
	 */
	private ApplicationsManagerKFStorage newManager() {
		ApplicationsManagerKFStorage newManager = (ApplicationsManagerKFStorage) ServiceLoaderFactory
				.getServiceLoader().getService(ApplicationsManager.class);
		newManager.addApplicationLifecycleListener(
				application -> this.told.add(application.getIdentifier() + " " + application.getState()));
		return newManager;
	}

	/**
	 * The counter gives every call a new name, f1, f2 and so on, across the whole run, so tests
	 * compare against getName() instead of a fixed name. Kernel.UID makes a compatible feature;
	 * any other text makes one the tests expect to be refused.
	 */
	private static byte[] feature(String kernel) {
		return ("name=f" + (++features) + "\nversion=1\nkernel=" + kernel + "\n").getBytes(StandardCharsets.UTF_8);
	}

	private Application install(String id, String version, byte[] feature) throws Exception {
		return this.manager.installUnsignedFeature(new ByteArrayInputStream(feature), id, version);
	}

	/**
	 * Writes a copy straight into storage under the name the manager uses for that identifier and
	 * version, skipping install. No kernel feature and no notification exist for it yet.
	 */
	private void storeFeature(String id, String version, byte[] feature) throws IOException {
		Files.write(this.store.resolve(ApplicationsManagerKFStorage.getApplicationStorageIdentifier(id, version)),
				feature);
	}

	/**
	 * This is the layout NoVerifySignedCommandUnwrapper reads: command id, payload length,
	 * payload, then trailing bytes. For wrap(0, "radio", "3", f) the payload is 2+5 + 2+1 +
	 * f.length bytes, so the length field is 10 + f.length.
	 */
	private static byte[] wrap(int commandId, String id, String version, byte[] feature) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(payload);
		out.writeUTF(id);
		out.writeUTF(version);
		out.write(feature);
		ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
		out = new DataOutputStream(wrapped);
		out.writeInt(commandId);
		out.writeInt(payload.size());
		payload.writeTo(out);
		// The unwrapper stops at the payload's end, so the content of these trailing bytes is
		// never checked.
		out.writeBytes("SIGNATURE");
		return wrapped.toByteArray();
	}

	/**
	 * The command is persistent, uses the whole array as its length and passes no monitor.
	 */
	private void executeSigned(byte[] command) throws Exception {
		this.manager.executeWrappedCommand(new ByteArrayInputStream(command), true, command.length, null);
	}

	private List<String> stored() {
		String[] ids = this.store.toFile().list();
		// File.list gives no order, so the names are sorted before comparing them with a fixed
		// list.
		Arrays.sort(ids);
		return Arrays.asList(ids);
	}

	private static List<String> list(ApplicationsManager applicationsManager) {
		List<String> list = new ArrayList<>();
		for (Application application : applicationsManager.getInstalledApplications()) {
			list.add(application.getIdentifier() + " " + application.getVersion() + " " + application.getState());
		}
		return list;
	}

	@Test
	public void managerRefusesToRunWithoutExecutor() {
		System.clearProperty(Executor.class.getName());
		// Calls the constructor directly, bypassing the service loader, to show that construction
		// itself needs the Executor property. setUp sets the property again for the next test.
		assertThrows(RuntimeException.class, ApplicationsManagerKFStorage::new);
	}

	@Test
	public void installStoresLoadsListsAndTells() throws Exception {
		// The expected file is the one getApplicationStorageIdentifier names for my-app 1.0, and
		// told has one entry because an install notifies once.
		AbstractFeatureApplicationStorage app = (AbstractFeatureApplicationStorage) install("my-app", "1.0",
				feature(Kernel.UID));
		assertTrue(Files.exists(this.store.resolve("feature-6-my-app-1.0.fo")));
		assertEquals(Feature.State.INSTALLED, app.getModule().getState());
		assertEquals(Arrays.asList("my-app 1.0 INSTALLED"), list(this.manager));
		assertEquals(Arrays.asList("my-app INSTALLED"), this.told);
	}

	@Test
	public void installRefusesDuplicateAndIncompatibleAndKeepsInvalidFormat() throws Exception {
		install("app", "1", feature(Kernel.UID));
		// Same identifier and version as the first install, so it is refused even though feature()
		// gave the bytes a new name.
		assertThrows(ApplicationOperationException.class, () -> install("app", "1", feature(Kernel.UID)));
		// A feature for another kernel is refused and, unlike the invalid one below, leaves no
		// stored copy.
		assertThrows(ApplicationOperationException.class, () -> install("old", "1", feature("another kernel")));
		assertFalse(Files.exists(this.store.resolve("feature-3-old-1.fo")));
		// Bytes that are not a feature are still stored and listed as INSTALLED, with no module
		// loaded; they fail only later, on start.
		AbstractFeatureApplicationStorage bad = (AbstractFeatureApplicationStorage) install("bad", "1",
				"no feature".getBytes(StandardCharsets.UTF_8));
		assertTrue(Files.exists(this.store.resolve("feature-3-bad-1.fo")));
		assertNull(bad.getModule());
		assertEquals(Arrays.asList("app 1 INSTALLED", "bad 1 INSTALLED"), list(this.manager));
	}

	@Test
	public void newManagerListsStoredApplications() throws Exception {
		install("my-app", "1.0-rc", feature(Kernel.UID));
		// Files that are not stored applications must not show up in the new manager's listing.
		Files.write(this.store.resolve("feature.txt"), new byte[0]);
		Files.write(this.store.resolve("other"), new byte[0]);
		ApplicationsManagerKFStorage second = newManager();
		assertEquals(Arrays.asList("my-app 1.0-rc INSTALLED"), list(second));
		// The second manager knows the stored copy, so it refuses the same identifier and version
		// too.
		assertThrows(ApplicationOperationException.class, () -> second
				.installUnsignedFeature(new ByteArrayInputStream(feature(Kernel.UID)), "my-app", "1.0-rc"));
	}

	@Test
	public void startLoadsStoredApplication() throws Exception {
		storeFeature("app", "1", feature(Kernel.UID));
		// The manager created in setUp, before this file existed, is expected to list it.
		Application app = this.manager.getInstalledApplications()[0];
		List<String> tasks = new ArrayList<>();
		app.start(new NullProgressMonitor() {
			@Override
			public void subTask(String name) {
				tasks.add(name);
			}
		});
		assertEquals(Application.State.STARTED, app.getState());
		// start reports one sub-task while it loads the stored copy. told holds only STARTED
		// because the copy was never installed through this manager.
		assertEquals(Arrays.asList("Loading application"), tasks);
		assertEquals(Arrays.asList("app 1 STARTED"), list(this.manager));
		assertEquals(Arrays.asList("app STARTED"), this.told);
	}

	@Test
	public void stopReturnsToInstalledAndStartsAgain() throws Exception {
		Application app = install("app", "1", feature(Kernel.UID));
		app.start();
		app.stop();
		assertEquals(Application.State.INSTALLED, app.getState());
		app.start();
		// A stop notifies INSTALLED rather than a stopped state, matching convert, because a
		// stopped application can start again.
		assertEquals(Arrays.asList("app INSTALLED", "app STARTED", "app INSTALLED", "app STARTED"), this.told);
	}

	@Test
	public void uninstallRemovesStoredCopyAndListing() throws Exception {
		Application app = install("app", "1", feature(Kernel.UID));
		AbstractFeatureApplicationStorage stored = (AbstractFeatureApplicationStorage) app;
		// The feature is taken before uninstall so the test can check afterwards that the kernel
		// uninstalled it too.
		Feature feature = stored.getModule();
		app.uninstall();
		assertEquals(Application.State.UNINSTALLED, app.getState());
		assertEquals(Feature.State.UNINSTALLED, feature.getState());
		assertEquals(Arrays.asList(), stored());
		assertEquals(0, this.manager.getInstalledApplications().length);
		assertEquals(Arrays.asList("app INSTALLED", "app UNINSTALLED"), this.told);
	}

	@Test
	public void operationsInAnotherStateAreRefused() throws Exception {
		Application app = install("app", "1", feature(Kernel.UID));
		// Each refused call is one the current state does not allow: stop while INSTALLED, start
		// or uninstall while STARTED, and start after UNINSTALLED.
		assertThrows(IllegalStateException.class, app::stop);
		app.start();
		assertThrows(IllegalStateException.class, app::start);
		assertThrows(IllegalStateException.class, app::uninstall);
		app.stop();
		app.uninstall();
		assertThrows(IllegalStateException.class, app::start);
	}

	@Test
	public void startFailsWhenStoredCopyIsGoneOrInvalid() throws Exception {
		storeFeature("gone", "1", feature(Kernel.UID));
		Application gone = this.manager.getInstalledApplications()[0];
		// This literal must equal the name storeFeature wrote for gone 1.
		Files.delete(this.store.resolve("feature-4-gone-1.fo"));
		assertThrows(ApplicationOperationException.class, gone::start);

		AbstractFeatureApplicationStorage stopped = (AbstractFeatureApplicationStorage) install("stopped", "1",
				feature(Kernel.UID));
		stopped.start();
		stopped.stop();
		Feature feature = stopped.getModule();
		Application bad = install("bad", "1", "no feature".getBytes(StandardCharsets.UTF_8));
		assertThrows(ApplicationOperationException.class, bad::start);
		// The stopped application's feature was unloaded, and it loads again from storage.
		assertEquals(Feature.State.UNINSTALLED, feature.getState());
		stopped.start();
		assertEquals(Application.State.STARTED, stopped.getState());
	}

	@Test
	public void listenerAddedTwiceIsToldOnceAndRemovedOneNothing() throws Exception {
		List<String> calls = new ArrayList<>();
		ApplicationLifecycleListener twice = application -> calls.add("twice");
		ApplicationLifecycleListener removed = application -> calls.add("removed");
		this.manager.addApplicationLifecycleListener(twice);
		// Adding the same listener twice must register it once. The told recorder from newManager
		// is attached too, but it writes to another list.
		this.manager.addApplicationLifecycleListener(twice);
		this.manager.addApplicationLifecycleListener(removed);
		this.manager.removeApplicationLifecycleListener(removed);
		install("app", "1", feature(Kernel.UID));
		assertEquals(Arrays.asList("twice"), calls);
	}

	@Test
	public void listenerRemovedWhileNotificationWaitsIsNotTold() throws Exception {
		// Notifications now run on a new thread, and a new manager is taken so it is built with
		// this executor. setUp restores the direct executor for later tests.
		System.setProperty(Executor.class.getName(), ThreadExecutor.class.getName());
		this.manager = newManager();
		List<String> calls = new ArrayList<>();
		ApplicationLifecycleListener removed = application -> calls.add("removed");
		this.manager.addApplicationLifecycleListener(removed);
		// The test still holds the manager's monitor, entered before install, when the listener is
		// removed. The yield loop also stops if the notification thread has ended, so it can't
		// spin forever; the assertion would then fail if the listener already ran.
		synchronized (this.manager) {
			install("app", "1", feature(Kernel.UID));
			// The notification's thread waits for the manager while the listener is removed.
			while (ThreadExecutor.thread.isAlive() && ThreadExecutor.thread.getState() != Thread.State.BLOCKED) {
				Thread.yield();
			}
			this.manager.removeApplicationLifecycleListener(removed);
		}
		// join waits for the notification and makes its writes to calls visible here before the
		// assertion.
		ThreadExecutor.thread.join();
		assertEquals(Arrays.asList(), calls);
	}

	@Test
	public void followsFeatureStatesOfTheKernel() throws Exception {
		// The feature is installed into the kernel directly, never through the manager, yet it is
		// expected in the listing with its own name and the version 1 that feature() wrote.
		Feature feature = Kernel.install(new ByteArrayInputStream(feature(Kernel.UID)));
		Application app = this.manager.getInstalledApplications()[0];
		assertEquals(feature.getName() + " 1 INSTALLED", list(this.manager).get(0));
		// The application's state follows later changes made to the feature outside the manager.
		feature.start();
		assertEquals(Application.State.STARTED, app.getState());
		feature.stop();
		assertEquals(Application.State.INSTALLED, app.getState());
	}

	@Test
	public void signedInstallOnFreshManagerStoresCommandThenStartsAndStops() throws Exception {
		executeSigned(wrap(0, "radio", "3", feature(Kernel.UID)));
		executeSigned(wrap(0, "clock", "1", feature(Kernel.UID)));
		// Signed installs are stored under numbered names in call order, not under the
		// identifier-based names of unsigned installs.
		assertEquals(Arrays.asList("feature1.sfo", "feature2.sfo"), stored());
		assertEquals(Arrays.asList("radio 3 INSTALLED", "clock 1 INSTALLED"), list(this.manager));
		Application radio = this.manager.getInstalledApplications()[0];
		radio.start();
		radio.stop();
		// Both installs notify before radio's start and stop do, in call order.
		assertEquals(Arrays.asList("radio INSTALLED", "clock INSTALLED", "radio STARTED", "radio INSTALLED"),
				this.told);
	}

	@Test
	public void failingSignedCommandsLeaveNothingStored() throws Exception {
		// Command id 7 is refused as unsupported, and the wrong-kernel feature fails on install.
		assertThrows(ApplicationOperationException.class, () -> executeSigned(wrap(7, "a", "1", feature(Kernel.UID))));
		assertThrows(ApplicationOperationException.class,
				() -> executeSigned(wrap(0, "b", "1", feature("another kernel"))));
		// Two bytes are too short for the header's first int, so the unwrapper throws
		// InvalidCommandFormatException, which is unchecked here and rethrown unchanged.
		assertThrows(InvalidCommandFormatException.class, () -> executeSigned(new byte[] { 0, 0 }));
		// After each failure, nothing is left on disk or in the listing.
		assertEquals(Arrays.asList(), stored());
		assertEquals(0, this.manager.getInstalledApplications().length);
	}

	@Test
	public void newManagerListsAndStartsStoredSignedCommands() throws Exception {
		Files.write(this.store.resolve("feature1.sfo"), wrap(0, "radio", "3", feature(Kernel.UID)));
		// A stored command with an unsupported id is still listed, but starting it fails.
		Files.write(this.store.resolve("feature2.sfo"), wrap(7, "seven", "1", feature(Kernel.UID)));
		// This header reads as command id 0 with payload length -1, which the unwrapper rejects,
		// so the file is left out of the listing.
		Files.write(this.store.resolve("feature3.sfo"), new byte[] { 0, 0, 0, 0, -1, -1, -1, -1 });
		assertEquals(Arrays.asList("radio 3 INSTALLED", "seven 1 INSTALLED"), list(this.manager));
		Application[] applications = this.manager.getInstalledApplications();
		// applications[0] is radio from feature1.sfo, since the listing keeps that order.
		applications[0].start();
		assertEquals(Application.State.STARTED, applications[0].getState());
		assertThrows(ApplicationOperationException.class, applications[1]::start);
	}
}
