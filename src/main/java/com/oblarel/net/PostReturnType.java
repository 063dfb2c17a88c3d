/*
 * Fastjson type token for NetCityHunterBase holding a NetPostReturn, keeping the generic argument.
 */
package com.oblarel.net;

import com.alibaba.fastjson.TypeReference;
import com.oblarel.net.bean.NetCityHunterBase;
import com.oblarel.net.bean.NetPostReturn;

final class PostReturnType extends TypeReference<NetCityHunterBase<NetPostReturn>> {

}
