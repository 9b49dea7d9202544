/*
 * Runs one worker thread's timestamp load test. The thread opens a session to the TSA server and
 * optionally loads a certificate for signature checks. Then, for each of funNum rounds, it
 * requests, verifies and parses three timestamps of one fixed byte payload, one per digest
 * mechanism. Results go to stdout and the shared logger. The thread reports progress only through
 * static counters in TestUI, always under the TestUI.class lock, so the main thread can tell when
 * every round of every thread has ended.
 */
package test;

import jit.asn1parser.x509.X509Cert;
import jit.jcrypto.Mechanism;

import jit2630ts.TSASession;
import jit2630ts.TimeStamp;
import jit2630ts.TsaTime;

public class TSATest extends Thread {

	private String ip;

	private int port;

	private int timeout;

	private String certPath;

	private int funNum;

	private MyLog logger;

	/**
	 * Every request from every thread sends this payload; getBytes uses the platform default
	 * charset, so the exact bytes depend on the JVM's encoding.
	 */
	static final byte[] sourceData = "Acme TSA时间戳测试"
			.getBytes();

	/**
	 * 构造函数
	 * 
	 * @param _ip
	 *            TSA IP地址
	 * @param _port
	 *            TSA 服务端口号
	 * @param _timeout
	 *            Socket通信超时等待时间
	 * @param _certPath
	 *            TSA服务签名证书路径
	 * @param _funNum
	 *            测试次数
	 */
	public TSATest(MyLog _logger, String _ip, int _port, int _timeout,
			String _certPath, int _funNum) {
		logger = _logger;
		ip = _ip;
		port = _port;
		timeout = _timeout;
		certPath = _certPath;
		funNum = _funNum;
	}

	public void run() {
		doTest();
	}

	public void doTest() {
		String t = "TimeStamp Test thread: " + Thread.currentThread().getName();
		System.out.println(t + " start......");

		byte[] data = TSATest.sourceData;
		TSASession tsaSession = new TSASession();
		try {
			// A positive timeout selects the overload that takes it; zero or a negative value uses
			// the overload without a timeout.
			if (timeout > 0)
				tsaSession.openSession(1,
						ip, port, timeout);
			else
				tsaSession.openSession(1, ip,
						port);
		} catch (Exception ex) {
			System.out.println(t + " [openSession] " + ex.toString());
			logger.error(t + " [openSession] " + ex.toString());
			// A session that fails to open marks all funNum rounds as finished, so the main
			// thread's wait for tsNum * funNum still ends. actualRunNum is not incremented, so the
			// thread is reported as not started.
			synchronized (TestUI.class) {
				TestUI.finishedNum += funNum;
			}
			return;
		}

		boolean setCert = false;
		X509Cert cert = null;
		// 导入时间戳服务器签名证书
		if (!certPath.equals("0")) {
			setCert = true;
			try {
				cert = new X509Cert(certPath);
			} catch (Exception ex) {
				System.out.println(t + " [set server cert] " + ex.toString());
				logger.error(t + " [set server cert] " + ex.toString());
				// Same bookkeeping as a failed session: all rounds are marked finished and the
				// thread is not counted as started.
				synchronized (TestUI.class) {
					TestUI.finishedNum += funNum;
				}
				return;
			}
		}

		byte[] responseData;
		Mechanism digestM = null;
		TimeStamp timeStamp = null;
		boolean verifyTS;
		String msg = null;

		// 先计入启动线程数, 主线程在全部次数完成后即读取
		synchronized (TestUI.class) {
			// volatile alone does not make ++ atomic, so the TestUI.class lock keeps concurrent
			// workers from losing increments.
			TestUI.actualRunNum++;
		}
		for (int i = 0; i < funNum; i++) {
			try {
				// MD2
				digestM = new Mechanism(512);
				// Each round makes three requests in sequence; an exception from any request,
				// verification or parse skips the rest of that round.
				responseData = tsaSession.requestTimeStamp(digestM, data);

				verifyTS = false;
				if (setCert) {
					verifyTS = tsaSession.verifyTimeStamp(responseData, cert);
				} else {
					verifyTS = tsaSession.verifyTimeStamp(responseData);
				}

				// A failed verification is logged but throws nothing, so the round can still count
				// as OK.
				if (verifyTS) {
					msg = t + " [MD2] times " + (i + 1)
							+ " TimeStamp verify............SUCCESS";
				} else {
					msg = t + " [MD2] times " + (i + 1)
							+ " TimeStamp verify............FAILTURE";
					logger.error(msg);
				}
				System.out.println(msg);

				timeStamp = tsaSession.parserTimeStamp(responseData);
				printTS(timeStamp);

				// MD5
				digestM = new Mechanism(528);
				responseData = tsaSession.requestTimeStamp(digestM, data);

				verifyTS = false;
				if (setCert) {
					verifyTS = tsaSession.verifyTimeStamp(responseData, cert);
				} else {
					verifyTS = tsaSession.verifyTimeStamp(responseData);
				}

				if (verifyTS) {
					msg = t + " [MD5] times " + (i + 1)
							+ " TimeStamp verify............SUCCESS";
				} else {
					msg = t + " [MD5] times " + (i + 1)
							+ " TimeStamp verify............FAILTURE";
					logger.error(msg);
				}
				System.out.println(msg);

				timeStamp = tsaSession.parserTimeStamp(responseData);
				printTS(timeStamp);

				// SHA1
				digestM = new Mechanism(544);
				responseData = tsaSession.requestTimeStamp(digestM, data);

				verifyTS = false;
				if (setCert) {
					verifyTS = tsaSession.verifyTimeStamp(responseData, cert);
				} else {
					verifyTS = tsaSession.verifyTimeStamp(responseData);
				}

				if (verifyTS) {
					msg = t + " [SHA1] times " + (i + 1)
							+ " TimeStamp verify............SUCCESS";
				} else {
					msg = t + " [SHA1] times " + (i + 1)
							+ " TimeStamp verify............FAILTURE";
					logger.error(msg);
				}
				System.out.println(msg);

				timeStamp = tsaSession.parserTimeStamp(responseData);
				printTS(timeStamp);

				synchronized (TestUI.class) {
					// okNum rises once per round, and only when all three requests, verifications
					// and parses returned without throwing.
					TestUI.okNum++;
				}
			} catch (Exception ex) {
				// digestM still holds the mechanism of the step that threw, which shows which of
				// the three requests failed.
				System.out.println(t + " times " + (i + 1)
						+ " [DigestMachnism Type:" + digestM.getMechanismType()
						+ "] " + ex.toString());
				logger.error(t + " times " + (i + 1) + " [DigestMachnism Type:"
						+ digestM.getMechanismType() + "] " + ex.toString());
				synchronized (TestUI.class) {
					TestUI.errNum++;
				}
			}
			synchronized (TestUI.class) {
				// finishedNum rises once per round whether it succeeded or failed, so after the
				// loop this thread has added exactly funNum.
				TestUI.finishedNum++;
			}
		}
		tsaSession.closeSession();
	}

	/**
	 * Prints the issue-time fields of the parsed token and its returned field string; the GMT
	 * difference is printed as returned.
	 */
	private void printTS(TimeStamp timeStamp) {

		System.out.print("时间戳签发时间:");
		TsaTime tsaTime = timeStamp.getTsaTime();
		System.out.println(tsaTime.getYear() + "年" + tsaTime.getMonth() + "月"
				+ tsaTime.getDay() + "日" + tsaTime.getHour() + "时"
				+ tsaTime.getMinute() + "分" + tsaTime.getSecond() + "秒"
				+ " 格林尼治时间差:" + tsaTime.getDiffGMT());

		System.out.println("时间戳返回字段:" + timeStamp.getStampStr());
	}
}
