package com.bratalor.app

/** A phone number with its DNC and litigator status. */
class Phone(
    val number: String,
    val type: String,
    val providerDnc: Boolean?,
    val litigator: Boolean?,
    val rank: Int,
)
