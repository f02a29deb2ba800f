package com.alritor.health

import android.location.Address

/**
 * Address 에서 짧은 지명을 만든다 — 주소 줄(국가 제외)의 토큰이 셋 이상이고 맨 앞이 시/도면
 * 떼어 낸다. 주소 줄이 없으면 동(또는 시) + 도로명을 잇는다.
 */
fun shortName(address: Address): String? {
  // Example: "대한민국 서울특별시 마포구 망원동" gives ["서울특별시", "마포구", "망원동"]. The English country
  // name is two words, so it is taken out of the line before splitting.
  val areas =
    address.getAddressLine(0)?.replace(KOREA_TOKEN_EN, " ")?.split(" ")?.map { it.trim() }?.filter {
      it.isNotEmpty() && it != KOREA_TOKEN
    }.orEmpty()
  if (areas.isNotEmpty()) {
    val admin = address.adminArea?.trim()
    val parts =
      if (areas.size > 2 && (areas.first() == admin || isProvince(areas.first()))) areas.drop(1) else areas
    return parts.joinToString(" ")
  }
  // distinct keeps equal locality and road names from repeating. The result is null when every
  // field is blank.
  return listOf(address.subLocality ?: address.locality, address.thoroughfare)
    .mapNotNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }
    .distinct()
    .joinToString(" ")
    .takeIf { it.isNotEmpty() }
}

private const val KOREA_TOKEN = "대한민국"

private const val KOREA_TOKEN_EN = "South Korea"

/**
 * 풀 주소(address 타입) — "도~동". getAddressLine 한 줄(국가 제외)을 그대로 쓴다(광역시 이름이 그
 * 안에 이미 포함 — "서울특별시 마포구 망원동" / "경기도 성남시 분당구 백현동"). 없으면 시/도 +
 * 구/군 + 동/리를 이어 만든다.
 */
fun fullName(address: Address): String? {
  // Returns the filtered first line as soon as any token survives. Only an absent or country-only
  // line falls through.
  address.getAddressLine(0)?.replace(KOREA_TOKEN_EN, " ")?.split(" ")?.map { it.trim() }?.filter {
    it.isNotEmpty() && it != KOREA_TOKEN
  }.orEmpty().takeIf { it.isNotEmpty() }?.let { return it.joinToString(" ") }
  return listOf(address.adminArea, address.subAdminArea ?: address.locality, address.subLocality)
    .mapNotNull { it?.trim()?.takeIf { s -> s.isNotEmpty() } }
    .distinct()
    .joinToString(" ")
    .takeIf { it.isNotEmpty() }
}

/** 시/도 명칭 판정 — 주소 맨 앞의 시/도 토큰을 떼어 내기 위해. */
private fun isProvince(word: String): Boolean =
  word.endsWith("특별시") ||
    word.endsWith("광역시") ||
    word.endsWith("특별자치시") ||
    word.endsWith("특별자치도") ||
    word.endsWith("도")
