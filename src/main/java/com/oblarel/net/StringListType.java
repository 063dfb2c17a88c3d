/*
 * Fastjson type token for NetCityHunterBase holding a list of strings.
 */
package com.oblarel.net;

import com.alibaba.fastjson.TypeReference;
import com.oblarel.net.bean.NetCityHunterBase;

import java.util.List;

final class StringListType extends TypeReference<NetCityHunterBase<List<String>>>{

}
