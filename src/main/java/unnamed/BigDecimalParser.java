package unnamed;

import com.google.android.gms.common.server.response.FastParser;

import java.math.BigDecimal;

/**
 * BigDecimal类型的解析类
 */
public final class BigDecimalParser implements FastParser.a<BigDecimal> {
}
