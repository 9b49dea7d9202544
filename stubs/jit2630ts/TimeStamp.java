package jit2630ts;

import java.text.ParseException;

import org.bouncycastle.asn1.ASN1GeneralizedTime;

/**
 * Stand-in for the vendor's parsed time stamp: the token's genTime.
 */
public class TimeStamp {

	private String stampStr;

	private TsaTime tsaTime;

	TimeStamp(ASN1GeneralizedTime genTime) throws ParseException {
		stampStr = genTime.getTimeString();
		tsaTime = new TsaTime(genTime.getDate());
	}

	public TsaTime getTsaTime() {
		return tsaTime;
	}

	public String getStampStr() {
		return stampStr;
	}
}
