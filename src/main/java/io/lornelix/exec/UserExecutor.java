/*
 * Runs userExecute inside ugi.doAs when HadoopFile supplies a UGI, so filesystem calls use that
 * identity; otherwise it runs directly on the current thread.
 */
package io.lornelix.exec;

import io.lornelix.file.HadoopFile;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public abstract class UserExecutor extends Executor {

	@Override
	public void execute(final int iCore) throws IOException, InterruptedException {
		final UserGroupInformation ugi = HadoopFile.getUGI();
		if (ugi != null) {
			ugi.doAs(new PrivilegedExceptionAction<Void>() {

				@Override
				public Void run() throws Exception {
					userExecute(iCore);
					return null;
				}
			});
		} else {
			userExecute(iCore);
		}
	}

	public abstract void userExecute(int iCore) throws IOException;

}
