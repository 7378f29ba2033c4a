/*
 * Holds the fields of a pre-authorization QR code as plain strings, with a getter and setter for
 * each. Nothing is validated or converted on set. toString prints every field on its own line,
 * with a Chinese label that gives its meaning, and prints "null" for fields never set.
 */
package cn.zenvavan.util.preauth;

public class PreAuthQrCodeInfoBean {
	private String cardID;
	private String cardValidityPeriod;
	/**
	 * Labelled in toString as the original transaction date.
	 */
	private String orginalTranscationData;
	/**
	 * Labelled as the authorization response code, the same as on the original pre-authorization.
	 */
	private String orginalAuthNum;
	private String authAmount;// 预授权金额
	/**
	 * Labelled as the original batch number.
	 */
	private String orginalBatch;
	/**
	 * Labelled as the original POS serial number.
	 */
	private String orginalPosNumer;
	/**
	 * Labelled as the original retrieval reference number.
	 */
	private String orginalReferenceNumer;

	public String getOrginalReferenceNumer() {
		return orginalReferenceNumer;
	}

	public void setOrginalReferenceNumer(String orginalReferenceNumer) {
		this.orginalReferenceNumer = orginalReferenceNumer;
	}

	public String getCardID() {
		return cardID;
	}

	public void setCardID(String cardID) {
		this.cardID = cardID;
	}

	public String getCardValidityPeriod() {
		return cardValidityPeriod;
	}

	public void setCardValidityPeriod(String cardValidityPeriod) {
		this.cardValidityPeriod = cardValidityPeriod;
	}

	public String getOrginalTranscationData() {
		return orginalTranscationData;
	}

	public void setOrginalTranscationData(String orginalTranscationData) {
		this.orginalTranscationData = orginalTranscationData;
	}

	public String getOrginalAuthNum() {
		return orginalAuthNum;
	}

	public void setOrginalAuthNum(String orginalAuthNum) {
		this.orginalAuthNum = orginalAuthNum;
	}

	public String getAuthAmount() {
		return authAmount;
	}

	public void setAuthAmount(String authAmount) {
		this.authAmount = authAmount;
	}

	public String getOrginalBatch() {
		return orginalBatch;
	}

	public void setOrginalBatch(String orginalBatch) {
		this.orginalBatch = orginalBatch;
	}

	public String getOrginalPosNumer() {
		return orginalPosNumer;
	}

	public void setOrginalPosNumer(String orginalPosNumer) {
		this.orginalPosNumer = orginalPosNumer;
	}

	@Override
	public String toString() {
		// The output starts with "Bean = {", and the closing brace comes after the final newline.
		StringBuilder b = new StringBuilder("Bean = {");
		b.append("cardID:(卡号)").append(this.cardID).append("\n");
		b.append("cardValidityPeriod:(卡有效期)").append(this.cardValidityPeriod)
				.append("\n");
		b.append("orginalTranscationData:(原始交易日期)")
				.append(this.orginalTranscationData).append("\n");
		b.append("orginalAuthNum:(授权标示应答码 同原预授权)")
				.append(this.orginalAuthNum).append("\n");
		b.append("authAmount:(预授权金额)").append(this.authAmount).append("\n");
		b.append("orginalBatch:(原批次号)").append(this.orginalBatch).append("\n");
		b.append("orginalPosNumer:(原POS机流水号)").append(this.orginalPosNumer)
				.append("\n");
		b.append("orginalReferenceNumer:(原检索号)")
				.append(this.orginalReferenceNumer).append("\n");
		b.append("}");
		return b.toString();

	}

}
