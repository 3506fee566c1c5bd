/*
 * Pins the JSON that JsonUtil writes for request parameter objects and maps: keys are field names,
 * fields keep the order the expected strings fix, unset object fields are dropped and unset
 * primitives are written as 0.
 */
package com.evdatra.centaurus.util;

import static org.junit.Assert.assertEquals;

import com.evdatra.centaurus.model.CollocationDataRequestParam;
import com.evdatra.centaurus.model.GetVersionRequestParam;
import com.evdatra.centaurus.model.UserActionTargetParam;

import java.util.HashMap;

import org.junit.Test;

public class JsonUtilTest {

	@Test
	public void requestFieldsAreSentUnderTheirFieldNames() {
		CollocationDataRequestParam param = new CollocationDataRequestParam();
		param.setPageNo(2);
		param.setPageSize(10);
		param.setQuerytype(1);
		param.setUserId(7);
		// Each set field appears under its own name with its number unquoted, querytype keeping
		// its lower case.
		assertEquals("{\"pageNo\":2,\"pageSize\":10,\"querytype\":1,\"userId\":7}", JsonUtil.object2Json(param));

		// fields never set to a value are left out, primitives are sent as 0
		UserActionTargetParam action = new UserActionTargetParam();
		action.setUserId("guest_abc");
		action.setTargetCode("Praise");
		// userId is a string here and is quoted, unlike the int in the first object.
		assertEquals("{\"userId\":\"guest_abc\",\"tid\":0,\"targetCode\":\"Praise\",\"evaluateId\":0}", JsonUtil.object2Json(action));

		// An object with nothing set serialises as an empty object.
		assertEquals("{}", JsonUtil.object2Json(new GetVersionRequestParam()));

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", 7);
		// toJson writes a map the same way, with numbers unquoted.
		assertEquals("{\"userId\":7}", JsonUtil.toJson(map));
	}
}
