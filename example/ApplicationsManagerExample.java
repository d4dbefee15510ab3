/*
 * Command-line driver for an applications manager. It points the service lookup at a directory
 * storage, a same-thread executor, a non-verifying command unwrapper and the storage-backed
 * manager. It then fetches the manager and runs each operation from the arguments in turn. Every
 * lifecycle change the manager reports is printed as a notified line, so the output mixes each
 * echoed operation with its notifications. A failing operation prints its exception, and the loop
 * moves on to the next one.
 */
import com.bravetor.security.command.CommandUnwrapper;
import com.bravetor.security.command.NoVerifySignedCommandUnwrapper;
import com.bravetor.wadapps.commons.ApplicationsManagerSigned;
import com.bravetor.wadapps.kf.ApplicationsManagerKFStorage;

import ej.components.dependencyinjection.ServiceLoaderFactory;
import ej.wadapps.admin.Application;
import ej.wadapps.admin.ApplicationsManager;
import ej.wadapps.storage.DirectoryStorage;
import ej.wadapps.storage.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Does the host's part: sets the platform's services, then runs the operations given after the storage directory.
 * <p>
 * Operations: <code>install FILE ID VERSION</code>, <code>install-signed FILE</code>, <code>list</code>,
 * <code>start ID</code>, <code>stop ID</code>, <code>uninstall ID</code>.
 */
public class ApplicationsManagerExample {

	/**
	 * Tells the listeners in the caller's thread, so notifications print in order.
	 */
	public static class DirectExecutor implements Executor {
		/**
		 * Running the listener inside execute prints each notification before the operation that
		 * caused it returns, so the echoed operation, its notifications and any error line stay in
		 * order.
		 */
		@Override
		public void execute(Runnable command) {
			command.run();
		}
	}

	public static void main(String[] args) {
		// args[0] must be the storage directory; with no arguments this line throws
		// ArrayIndexOutOfBoundsException before anything runs. All properties are set before the
		// manager is fetched, because the service lookup picks each implementation from them.
		System.setProperty("ej.wadapps.storage.directory", args[0]);
		System.setProperty(Storage.class.getName(), DirectoryStorage.class.getName());
		System.setProperty(Executor.class.getName(), DirectExecutor.class.getName());
		System.setProperty(CommandUnwrapper.class.getName(), NoVerifySignedCommandUnwrapper.class.getName());
		System.setProperty(ApplicationsManager.class.getName(), ApplicationsManagerKFStorage.class.getName());

		// The cast is needed because installUnsignedFeature and executeWrappedCommand are declared
		// on ApplicationsManagerSigned, not on ApplicationsManager; a manager of another type
		// fails here with ClassCastException.
		ApplicationsManagerSigned manager = (ApplicationsManagerSigned) ServiceLoaderFactory.getServiceLoader()
				.getService(ApplicationsManager.class);
		manager.addApplicationLifecycleListener(application -> System.out.println("  notified: "
				+ application.getIdentifier() + " " + application.getVersion() + " " + application.getState()));

		for (int i = 1; i < args.length; i++) {
			String operation = args[i];
			// These are the operand counts: install takes 3, list takes 0, and every other word
			// takes 1, unknown ones included. For args dir install a.fo app 1.0 list, i is 1 and
			// count is 3, so the operands are a.fo app 1.0. i becomes 4, and the loop's i++ lands
			// on list at 5.
			int count = operation.equals("install") ? 3 : operation.equals("list") ? 0 : 1;
			System.out.println("> " + String.join(" ", Arrays.copyOfRange(args, i, i + 1 + count)));
			// When the arguments end early, copyOfRange pads the missing operands with null. The
			// operation then fails, for example FileInputStream(null) throws NullPointerException,
			// and the catch prints it.
			String[] operands = Arrays.copyOfRange(args, i + 1, i + 1 + count);
			i += count;
			try {
				switch (operation) {
				case "install":
					try (InputStream in = new FileInputStream(operands[0])) {
						manager.installUnsignedFeature(in, operands[1], operands[2]);
					}
					break;
				case "install-signed":
					File file = new File(operands[0]);
					try (InputStream in = new FileInputStream(file)) {
						// persistent is true, so the command is kept in storage, and no monitor is
						// passed. The int cast keeps the length right only up to Integer.MAX_VALUE
						// bytes.
						manager.executeWrappedCommand(in, true, (int) file.length(), null);
					}
					break;
				case "list":
					for (Application application : manager.getInstalledApplications()) {
						System.out.println("  " + application.getIdentifier() + " " + application.getVersion() + " "
								+ application.getState());
					}
					break;
				case "start":
					// The anonymous monitor ignores all progress except sub-task names, which it
					// prints as task lines while the application starts.
					find(manager, operands[0]).start(new NullProgressMonitor() {
						@Override
						public void subTask(String name) {
							System.out.println("  task: " + name);
						}
					});
					break;
				case "stop":
					find(manager, operands[0]).stop();
					break;
				case "uninstall":
					find(manager, operands[0]).uninstall();
					break;
				default:
					System.out.println("  unknown operation");
				}
			} catch (Exception e) {
				// Catching Exception keeps one bad operation, such as an unknown identifier or a
				// missing file, from ending the run.
				System.out.println("  error: " + e);
			}
		}
	}

	/**
	 * The search matches by identifier only and ignores the version. With two versions of one
	 * identifier installed, the first in the manager's list is used.
	 */
	private static Application find(ApplicationsManager manager, String identifier) {
		for (Application application : manager.getInstalledApplications()) {
			if (application.getIdentifier().equals(identifier)) {
				return application;
			}
		}
		// The exception reaches main's catch and prints as an error line, like any other failing
		// operation.
		throw new IllegalArgumentException("No application " + identifier);
	}
}
