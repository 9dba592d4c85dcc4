/*
 * Starts LocalHive once for the class with the test rule directory, then checks MatchRegular in
 * two ways: as a Hive function over SQL, and by calling evaluate directly. The direct calls cover
 * which case's description is returned and the messages for bad input.
 */
package zalroNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchRegularTest {

	@BeforeClass
	public static void start() throws Exception {
		LocalHive.start("src/test/resources/rules");
	}

	@AfterClass
	public static void stop() {
		LocalHive.stop();
	}

	/**
	 * Wraps the varargs fields as a list and passes the file name second, matching evaluate's
	 * argument order.
	 */
	private static String evaluate(String fileName, String... fields) {
		return new MatchRegular().evaluate(Arrays.asList(fields), fileName);
	}

	@Test
	public void hiveReturnsDescriptionOfCaseWhoseConditionsAllMatch() throws Exception {
		// The function is temporary, so it is registered in this session before the SELECT uses
		// it.
		LocalHive.run("CREATE TEMPORARY FUNCTION match_regular AS 'zalroNor.MatchRegular'");
		assertEquals(List.of("播放摇滚"), LocalHive.run("SELECT match_regular(array('play', 'rock', 'u1'), 'play_log')"));
	}

	@Test
	public void conditionRules() {
		// 第一个case的pos 1不满足，第二个case的not正则在字段中找不到，成立
		assertEquals("登录用户播放", evaluate("play_log", "play", "jazz", "u1"));
		// not正则被找到则不成立
		assertEquals("没有匹配的case", evaluate("play_log", "play", "jazz", "notlogin", "notvip"));
		// pos 3超出数组，不按空串处理
		assertEquals("没有匹配的case", evaluate("play_log", "stop", "rock", "u2"));
		// NULL字段按空串处理
		assertEquals("登录用户播放", evaluate("play_log", "play", null, "u1"));
		// pos不是数字的条件不成立
		assertEquals("没有匹配的case", evaluate("play_log", "bad"));
	}

	@Test
	public void inputChecks() {
		assertEquals("输入的参数列为空", evaluate("play_log"));
		assertEquals("配置文件路径为空", evaluate("", "play"));
		assertEquals("配置文件路径非法", evaluate("../play_log", "play"));
		// A missing rule file yields a message that contains the HDFS path built from the name, so
		// only that part is checked.
		assertTrue(evaluate("no_such", "play").contains("/music/no_such/__empty__/no_such"));
	}
}
