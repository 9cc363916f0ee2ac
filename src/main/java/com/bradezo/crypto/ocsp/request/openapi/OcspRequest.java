package com.bradezo.crypto.ocsp.request.openapi;

import com.bradezo.BradezoConfig;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * build() throws NullPointerException when serial_no is unset. If ca_type is not set,
 * Builder.Default keeps yessign; without it the builder would leave it null.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@ToString
@Getter
public class OcspRequest {
    @NonNull
    private String serial_no; // 인증서일련번호
    @Builder.Default
    private BradezoConfig.CaType ca_type = BradezoConfig.CaType.yessign; // CA명
}

//ca_type 	N 	CA명 yessign(금결원)
//serial_no 	Y 	인증서일련번호. 16진수 숫자
