/*
 * Starts an in-process HDFS cluster on fixed port 54310 and maps the host name
 * hdfs-cluster.example to localhost, so paths that name that host and port reach it. It then
 * uploads each file of a rule directory into the HDFS root and opens a local-mode Hive session
 * that uses an in-memory Derby metastore. The two static fields are shared by all calls, so start
 * must run before run or stop.
 */
package zalroNor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.DriverFactory;
import org.apache.hadoop.hive.ql.IDriver;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.net.NetUtils;

/**
 * 本地替身：MiniDFSCluster 充当 hdfs-cluster.example:54310，本地模式的 Hive 会话执行 HiveQL。
 * 用法：LocalHive <规则目录> <hql文件>
 */
public class LocalHive {

	private static MiniDFSCluster dfs;
	private static IDriver driver;

	public static void main(String[] args) throws Exception {
		start(args[0]);
		try {
			// Statements are split on every semicolon, and blank pieces, such as the text after
			// the last one, are skipped.
			for (String sql : Files.readString(new File(args[1]).toPath()).split(";")) {
				if (!sql.isBlank())
					run(sql).forEach(System.out::println);
			}
		} finally {
			stop();
		}
	}

	public static void start(String ruleDir) throws Exception {
		NetUtils.addStaticResolution("hdfs-cluster.example", "localhost");
		HdfsConfiguration conf = new HdfsConfiguration();
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File("target/dfs").getAbsolutePath());
		dfs = new MiniDFSCluster.Builder(conf).nameNodePort(54310).build();
		// listFiles gives null when ruleDir is not a directory, so start then fails here.
		for (File f : new File(ruleDir).listFiles())
			dfs.getFileSystem().copyFromLocalFile(new Path(f.getAbsolutePath()), new Path("/"));

		String target = new File("target").getAbsolutePath();
		HiveConf hive = new HiveConf();
		hive.set("hive.execution.engine", "mr");
		hive.set("hive.support.concurrency", "false");
		hive.set("javax.jdo.option.ConnectionURL", "jdbc:derby:memory:metastore;create=true");
		hive.set("datanucleus.schema.autoCreateAll", "true");
		hive.set("hive.metastore.schema.verification", "false");
		hive.set("hive.metastore.warehouse.dir", target + "/warehouse");
		hive.set("hive.exec.scratchdir", target + "/scratch");
		hive.set("hive.exec.local.scratchdir", target + "/scratch-local");
		// The session is started on this thread before the driver is created from the same
		// configuration.
		SessionState.start(hive);
		driver = DriverFactory.newDriver(hive);
	}

	public static List<String> run(String sql) throws Exception {
		driver.run(sql.trim());
		List<String> rows = new ArrayList<>();
		// getResults appends the next batch of rows and returns false once none remain, so the
		// loop gathers every row.
		while (driver.getResults(rows))
			;
		return rows;
	}

	public static void stop() {
		// The driver closes before the cluster it may read from.
		driver.close();
		dfs.shutdown();
	}
}
