/*
 * Models the reply to a design-intent request, and supplies a fixed sample decoded from inline
 * JSON. The brief and each command stay as untyped JSON values. The proposal is decoded into
 * DesignProposalWire. The companion builds the sample with the shared BridgeCoding.json
 * configuration, so the sample goes through the same decoding as other payloads.
 */
package xin.dwy520ryj.bagdesign.designintent

import kotlinx.serialization.Serializable
import xin.dwy520ryj.bagdesign.bridge.BridgeCoding
import xin.dwy520ryj.bagdesign.bridge.JSONValue
import xin.dwy520ryj.bagdesign.bridge.JSONValueSerializer

/**
 * The brief and commands use JSONValueSerializer, so any JSON shape is accepted there, while a
 * proposal that doesn't match DesignProposalWire fails decoding.
 */
@Serializable
data class DesignIntentResponse(
    @Serializable(with = JSONValueSerializer::class)
    val brief: JSONValue,
    val proposal: DesignProposalWire,
    val commands: List<@Serializable(with = JSONValueSerializer::class) JSONValue>,
) {
    companion object {
        /**
         * Lazy delegation decodes the literal only on first access and reuses the result
         * afterwards; a malformed literal would throw at that access rather than at class load.
         */
        val previewSample: DesignIntentResponse by lazy {
            // In the sample, each item's commandId names an entry in the commands list, for
            // example itm_width points to cmd_02, which sets width to 320, the same value as that
            // item's number edit.
            BridgeCoding.json.decodeFromString(
                DesignIntentResponse.serializer(),
                """
                {"brief":{"briefId":"brf_01"},"proposal":{"proposalId":"prp_01","summary":"通勤 Tote","items":[
                {"itemId":"itm_type","title":"包型：马鞍包","commandId":"cmd_01","edit":{"kind":"template","label":"包型","path":"templateKey","value":"saddle"}},
                {"itemId":"itm_finish","title":"五金","commandId":"cmd_01","edit":{"kind":"choice","label":"五金","path":"hardwareFinish","value":"champagne-gold","options":[{"value":"champagne-gold","label":"香槟金"},{"value":"polished-silver","label":"银色"}]}},
                {"itemId":"itm_width","title":"宽度 320 mm","commandId":"cmd_02","selected":true,"edit":{"kind":"number","label":"宽度","path":"value","value":320,"unit":"mm","minimum":80,"maximum":850}},
                {"itemId":"itm_strap","title":"部件：可拆肩带","commandId":"cmd_01","featureKey":"part:shoulder-strap","selected":true},
                {"itemId":"itm_pocket","title":"部件：前拉链袋","commandId":"cmd_01","featureKey":"part:front-pocket","selected":true},
                {"itemId":"itm_color","title":"外观颜色","commandId":"cmd_01","featureKey":"color:exterior","selected":true,"edit":{"kind":"color","label":"外观颜色","path":"exteriorColor","value":"#6B4226"}}
                ],"commands":[
                {"commandId":"cmd_01","kind":"ApplyBaseTemplate","arguments":{"templateKey":"saddle","parts":["shoulder-strap","front-pocket"],"exteriorColor":"#6B4226","hardwareFinish":"champagne-gold"}},
                {"commandId":"cmd_02","kind":"SetParameter","arguments":{"parameterKey":"width","value":320}}
                ]},"commands":[
                {"commandId":"cmd_01","kind":"ApplyBaseTemplate","arguments":{"templateKey":"saddle","parts":["shoulder-strap","front-pocket"],"exteriorColor":"#6B4226","hardwareFinish":"champagne-gold"}},
                {"commandId":"cmd_02","kind":"SetParameter","arguments":{"parameterKey":"width","value":320}}
                ]}
                """.trimIndent()
            )
        }
    }
}
