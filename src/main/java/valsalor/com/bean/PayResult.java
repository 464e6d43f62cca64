/*
 * Splits the raw text on ";" and takes the braced value of the resultStatus and result parts; any
 * other part, and a null input, leaves the fields null.
 */
package valsalor.com.bean;

/**
 * 支付宝同步返回结果："resultStatus={..};result={..};memo={..}"
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String resultParam : rawResult.split(";")) {
			// resultStatus must be tested first because "resultStatus" also starts with "result";
			// in the other order the status would land in result.
			if (resultParam.startsWith("resultStatus")) {
				resultStatus = getValue(resultParam, "resultStatus");
			} else if (resultParam.startsWith("result")) {
				result = getValue(resultParam, "result");
			}
		}
	}

	private String getValue(String content, String key) {
		String prefix = key + "={";
		// Takes the text between "key={" and the last "}" of the part: "resultStatus={42}" gives
		// "42".
		return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
