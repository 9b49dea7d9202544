/*
 * Console driver for the TSA load test. main reads the server address, port, timeout, certificate
 * path, thread count and rounds per thread from stdin. It then initializes the crypto device,
 * starts that many TSATest threads and busy-waits until the shared finished counter reaches
 * threads × rounds. Finally it finalizes the device and prints and logs the tallies the workers
 * accumulated. The counters are written by the workers under the TestUI.class lock and are
 * volatile, so the waiting main thread sees each update.
 */
package test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jit2630ts.TSAEnv;

public class TestUI {
	private int IDs[] = null; // 设备号

	private Object[] params = null; // 初始化加密设备参数

	private MyLog logger = null; // 系统运行日志

	/**
	 * One device with ID 1 and a single null parameter slot are prepared for initEnv and finalEnv.
	 * The static counters are reset here, so a new instance starts a fresh tally.
	 */
	public TestUI() {
		IDs = new int[1];
		IDs[0] = 1;
		params = new Object[1];
		logger = new MyLog();
		finishedNum = 0;
		okNum = 0;
		errNum = 0;
		actualRunNum = 0;
	}

	public void showTitle() {
		System.out
				.println("***************************************************");
		System.out
				.println("*           TIME_STAMP_API TEST TOOKIT            *");
		System.out
				.println("*                                                 *");
		System.out
				.println("*  @Copyright: Copyright (c) 2004 Acme            *");
		System.out
				.println("*  @Company:   Acme                               *");
		System.out
				.println("*  @author:    J. Doe                             *");
		System.out
				.println("*  @version:   1.0                                *");
		System.out
				.println("*  @iterm:     request TimeStamp                  *");
		System.out
				.println("*              verify TimeStamp                   *");
		System.out
				.println("*              parse TimeStamp                    *");
		System.out
				.println("***************************************************");

		logger.info("System start.");
	}

	public void showMenu() {
		System.out.println("1) 请输入时间戳服务器IP地址:");
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				System.in));
		try {
			// If any read or parse throws, the error is logged and the remaining settings keep
			// their defaults of 0 or null; beginTest still runs with them.
			serverIP = reader.readLine().trim();

			System.out.println("2) 请输入时间戳服务器端口:");
			serverPort = Integer.parseInt(reader.readLine().trim());

			System.out.println("3) 请输入Socket通信超时等待时间(不设置请输入0):");
			// Unlike the other numeric answers this one is not trimmed, so surrounding spaces make
			// parseInt throw.
			timeout = Integer.parseInt(reader.readLine());

			System.out.println("4) 请输入验证时间戳签名用证书路径(不设置请输入0):");
			certPath = reader.readLine();

			System.out.println("5) 请输入测试线程数:");
			tsNum = Integer.parseInt(reader.readLine().trim());

			System.out.println("6) 请输每线程测试次数:");
			funNum = Integer.parseInt(reader.readLine().trim());
		} catch (Exception ex) {
			System.out.println(ex.toString());
			logger.error("Set Options error:" + ex.toString());
		}
	}

	public void beginTest() {
		System.out.print("\n加密设备初始化..........");
		// The outcome is only printed; the threads are started even when initialization fails.
		boolean f = TSAEnv.initEnv(IDs, params);
		if (f) {
			System.out.println("成功");
		} else {
			System.out.println("失败");
		}

		TSATest tsaTest = null;
		for (int i = 0; i < tsNum; i++) {
			tsaTest = new TSATest(logger, serverIP, serverPort, timeout,
					certPath, funNum);
			tsaTest.start();
		}

		// 等待所有线程完成全部测试
		int totalNum = tsNum * funNum;
		while (true) {
			if (totalNum == TestUI.finishedNum) {
				break;
			}
			try {
				// yield only hints to the scheduler; the loop keeps polling the volatile counter.
				Thread.yield();
			} catch (Exception ex) {
				System.out.println(ex.toString());
				logger.error(ex.toString());
			}
		}

		System.out.println("\n关闭加密设备............");
		f = TSAEnv.finalEnv(IDs, params);
		if (f) {
			System.out.println("成功");
		} else {
			System.out.println("失败");
		}

		System.out.println("\n[测试结果]");
		System.out.println("实际成功启动线程数:" + TestUI.actualRunNum);
		// Threads that failed to open a session or load the certificate never incremented
		// actualRunNum, which produces this difference.
		System.out.println("未成功启动线程数:" + (tsNum - TestUI.actualRunNum));
		System.out.println("运行成功次数:" + TestUI.okNum);
		System.out.println("运行失败次数:" + TestUI.errNum);

		logger.info("\n[测试结果]");
		logger.info("实际成功启动线程数:" + TestUI.actualRunNum);
		logger.info("未成功启动线程数:" + (tsNum - TestUI.actualRunNum));
		logger.info("运行成功次数:" + TestUI.okNum);
		logger.info("运行失败次数:" + TestUI.errNum);
	}

	static volatile int finishedNum;

	static volatile int okNum;

	static volatile int errNum;

	static volatile int actualRunNum;

	//TSA服务器IP地址,端口号
	private String serverIP;

	private int serverPort;

	private int tsNum;

	private int funNum;

	private int timeout;

	//用于TSA服务器签名验证用证书路径
	private String certPath;

	public static void main(String[] args) {
		TestUI test = new TestUI();

		test.showTitle();

		test.showMenu();

		test.beginTest();

	}
}
