/*
 * Translates the app's fixed English interface texts into Spanish while a single switch is on, and
 * hands them back untouched while it is off. Each call to t reads that switch, then tries an exact
 * whole-phrase lookup in map, then walks patterns, which handles phrases that carry a number or
 * other variable part by copying the captured pieces into a Spanish template. setEs sets the
 * switch that every later call reads. Text that neither table recognizes comes back as it was
 * given, so any phrase missing from both stays in English.
 */
package com.bratalor.app

object Tr {

    /**
     * Holds the language choice for the whole process. It starts false, so t passes every text
     * through until setEs(true) is called. t reads it on each call, which means a change only
     * affects texts passed in afterwards.
     */
    private var es = false

    /**
     * Sets the switch that t reads. Calling it again with the same value changes nothing, and it
     * has no effect on texts that were already returned.
     */
    fun setEs(value: Boolean) {
        es = value
    }

    /** Translates the app's fixed texts. A text it doesn't know stays as it is. */
    fun t(s: CharSequence): CharSequence {
        // With Spanish off, the input comes back as it was given, even when it is not a String.
        if (!es) return s
        // Only a plain String can be looked up. Any other CharSequence, such as a StringBuilder or
        // styled text, is returned as it is, even if its characters match a key.
        val str = s as? String ?: return s
        // The exact table is checked before any pattern, so a whole phrase listed in map always
        // wins over a regex that would also match it.
        map[str]?.let { return it }
        // Patterns are tried in list order and the first full match wins. Each one is anchored to
        // the whole string, so in practice they rarely compete. For example, "of 5 today" fits
        // only "of (\d+) today", because "  of (\d+)" needs two leading spaces and nothing after
        // the number.
        for ((re, build) in patterns) {
            // matchEntire requires the regex to cover the entire string, not just part of it. So
            // "PHONE HUNT · 4 need a number (free)" does not match "(\d+) need a number"; it
            // matches only its own PHONE HUNT entry.
            val m = re.matchEntire(str) ?: continue
            // Index 0 of groupValues holds the whole match and 1 onward hold the capture groups.
            // For example, "GET 25 LEADS" gives ["GET 25 LEADS", "25"], and the template builds
            // "OBTENER 25 PROSPECTOS". For "12 lead(s) · no duplicates", g[2] is " · no
            // duplicates", which becomes " · sin duplicados", giving "12 prospecto(s) · sin
            // duplicados".
            return build(m.groupValues)
        }
        // Reached only when Spanish is on, the input is a String, and neither the table nor any
        // pattern matched. The original object is returned unchanged.
        return s
    }

    // Frases con una parte variable
    private val patterns: List<Pair<Regex, (List<String>) -> String>> = listOf(
        Regex("""GET (\d+) LEADS""") to { g ->
            "OBTENER ${g[1]} PROSPECTOS"
        },
        Regex("""PHONE HUNT · (\d+) need a number \(free\)""") to { g ->
            "BUSCAR TELÉFONOS · ${g[1]} sin número (gratis)"
        },
        Regex("""(\d+) lead\(s\)(.*)""") to { g ->
            val rest = g[2].replace("no duplicates", "sin duplicados")
            "${g[1]} prospecto(s)$rest"
        },
        Regex("""HOMEOWNER PROSPECT #(\d+)""") to { g ->
            "PROSPECTO #${g[1]}"
        },
        Regex("""Calling hours: open until (.+) Texas time""") to { g ->
            "Horario de llamadas: abierto hasta ${g[1]} (hora de Texas)"
        },
        Regex("""Calling hours closed\. Opens (.+) at (.+) Texas time""") to { g ->
            "Horario de llamadas cerrado. Abre ${g[1]} a las ${g[2]} (hora de Texas)"
        },
        Regex("""START CALLING · (\d+) READY""") to { g ->
            "EMPEZAR A LLAMAR · ${g[1]} LISTOS"
        },
        Regex("""of (\d+) today""") to { g -> "de ${g[1]} hoy" },
        Regex("""  of (\d+)""") to { g -> "  de ${g[1]}" },
        Regex("""(\d+) need a number""") to { g -> "${g[1]} sin número" }
    )

    /**
     * Keys must equal the shown text exactly: case, spacing and symbols all count. "All Cities"
     * and "All cities" are separate entries with different translations, and "★ SAVED   " matches
     * only with its three trailing spaces. An entry may map to the same text, as "Tracerfy" does.
     * Because mapOf keeps only the last value for a repeated key, adding an entry whose key
     * already exists replaces the earlier translation instead of adding a second one.
     */
    private val map: Map<String, String> = mapOf(
        // Navegación
        "Dashboard" to "Inicio",
        "Get Leads" to "Prospectos",
        "My Leads" to "Mis prospectos",
        "Call History" to "Llamadas",
        "Settings" to "Ajustes",
        "Lead Hunter 100 · Homeowner lead generator"
            to "Lead Hunter 100 · Prospectos de dueños de casa",
        "Pick a city, then tap the button." to "Elige una ciudad y toca el botón.",
        "Calling center" to "Centro de llamadas",
        "Your list is ready" to "Tu lista está lista",
        "Call script" to "Guion de llamada",
        "Tracerfy phone numbers" to "Teléfonos de Tracerfy",
        "Which homes" to "Qué casas",
        "Markets" to "Ciudades",
        "Sales" to "Ventas",
        "Appointments" to "Citas",
        "Today's appointments" to "Citas de hoy",
        // Plan del día
        "TODAY'S LEADS" to "PROSPECTOS DE HOY",
        "Cleared" to "Listos",
        "Incomplete" to "Incompletos",
        "Blocked" to "Bloqueados",
        "Cities" to "Ciudades",
        "Today" to "Hoy",
        "To do" to "Pendiente",
        "HAIL · LAST 30 DAYS" to "GRANIZO · ÚLTIMOS 30 DÍAS",
        "Leads found" to "Prospectos encontrados",
        "With a phone number" to "Con teléfono",
        "Cleared to call" to "Listos para llamar",
        "Calls made" to "Llamadas hechas",
        "Homeowners reached" to "Dueños contactados",
        "Appointments booked" to "Citas agendadas",
        "Start calling" to "Empezar a llamar",
        "These ZIPs are searched first, and leads there are marked with the hail date."
            to "Estos códigos postales se buscan primero y sus prospectos muestran la fecha del granizo.",
        "SALES" to "VENTAS",
        "APPOINTMENTS" to "CITAS",
        "Open the day planner" to "Abrir el plan del día",
        // Tarjetas de preferencias
        "City" to "Ciudad",
        "All Cities" to "Todas las ciudades",
        "Lead preferences" to "Preferencias",
        "Change preferences" to "Cambiar preferencias",
        "PROPERTY AGE" to "EDAD DE LA CASA",
        "PROPERTY TYPE" to "TIPO DE PROPIEDAD",
        "OWNER" to "DUEÑO",
        "SERVICES" to "SERVICIOS",
        "PHONE NUMBERS" to "TELÉFONOS",
        "HOME VALUE" to "VALOR DE LA CASA",
        "Single-family residential" to "Casa unifamiliar",
        "Roofing, windows, siding, gutters"
            to "Techos, ventanas, siding, canaletas",
        // Progreso
        "Building your list" to "Armando tu lista",
        "Starting…" to "Empezando…",
        "homeowner leads found" to "prospectos encontrados",
        "OPEN MY LEADS" to "VER MIS PROSPECTOS",
        // Filtros
        "All days" to "Todos los días",
        "All cities" to "Todas",
        "New" to "Nuevos",
        "Ready to call" to "Listos para llamar",
        "Contacted" to "Contactados",
        "No answer" to "No contestó",
        "Follow-up" to "Seguimiento",
        "Callbacks" to "Volver a llamar",
        "Not interested" to "No le interesa",
        "Do not call" to "No llamar",
        "Disqualified" to "Descartado",
        "Saved" to "Guardados",
        "All" to "Todos",
        // Orden
        "Best first" to "Mejores primero",
        "Newest" to "Más nuevos",
        "Oldest homes" to "Casas más viejas",
        "By ZIP" to "Por código postal",
        "Nothing matches." to "Nada coincide.",
        "Merge duplicates" to "Unir duplicados",
        "Door-knock route (Google Maps)"
            to "Ruta de puerta en puerta (Google Maps)",
        "GO TO GET LEADS" to "IR A PROSPECTOS",
        "Search name, street, ZIP or phone"
            to "Buscar nombre, calle, código o teléfono",
        // Tarjeta de prospecto
        "CALL NOW" to "LLAMAR",
        "CALL" to "LLAMAR",
        "FIND A PHONE" to "BUSCAR TELÉFONO",
        "View property" to "Ver propiedad",
        "Save lead" to "Guardar",
        "★ Saved" to "★ Guardado",
        "Mark contacted" to "Contactado",
        "Mark sold" to "Vendido",
        "More results (no answer, follow-up, appointment, do not call…)" to "Más resultados (no contestó, seguimiento, cita, no llamar…)",
        "✓  CALLING ELIGIBILITY CLEARED" to "✓  LISTO PARA LLAMAR",
        "!  CALLING ELIGIBILITY NOT VERIFIED" to "!  NO VERIFICADO PARA LLAMAR",
        "NO PHONE FOUND" to "SIN TELÉFONO",
        "No phone found" to "Sin teléfono",
        "Not verified" to "No verificado",
        "★ SAVED   " to "★ GUARDADO   ",
        // Etiquetas
        "Year built" to "Año",
        "Property type" to "Tipo",
        "Ownership" to "Dueño",
        "Phone check" to "Teléfono",
        "Services" to "Servicios",
        "Status" to "Estado",
        "Work to do" to "Trabajo",
        "Hail" to "Granizo",
        "Home value" to "Valor",
        "Next step" to "Siguiente",
        "Verification" to "Verificación",
        "Phone numbers" to "Teléfonos",
        "Calls" to "Llamadas",
        // Botones
        "Call" to "Llamar",
        "Record outcome" to "Anotar resultado",
        "Send to manager" to "Enviar al gerente",
        "Manager" to "Gerente",
        "Set a callback" to "Volver a llamar",
        "Callback" to "Volver a llamar",
        "Text" to "Mensaje",
        "Find neighbors" to "Buscar vecinos",
        "SCRIPT" to "GUION",
        "Edit" to "Editar",
        "Skip" to "Saltar",
        "View details" to "Ver detalles",
        "Speaks Spanish" to "Habla español",
        "Voice notes" to "Notas de voz",
        "Record a voice note" to "Grabar nota de voz",
        "Stop recording" to "Detener grabación",
        "Copy for a mailer" to "Copiar para correo",
        "Mailing address (from county records)"
            to "Dirección postal (registros del condado)",
        // Centro de llamadas
        "No one left to call right now" to "No queda nadie por llamar ahora",
        "TEXT NOW" to "MANDAR MENSAJE",
        // Resultados de llamada
        "Not called yet" to "Sin llamar",
        "Voicemail" to "Buzón de voz",
        "Follow-up needed" to "Necesita seguimiento",
        "Interested" to "Interesado",
        "Appointment booked" to "Cita agendada",
        "Callback set" to "Volver a llamar",
        "Sold" to "Vendido",
        "Wrong number" to "Número equivocado",
        // Tablero de llamadas
        "Your numbers · last 30 days" to "Tus números · últimos 30 días",
        "Answer %" to "% contesta",
        "Booked" to "Citas",
        "Calls today" to "Llamadas hoy",
        "Reached" to "Contactados",
        "WHEN PEOPLE ANSWER" to "CUÁNDO CONTESTAN",
        "Best hour so far: the green one." to "La mejor hora hasta ahora: la verde.",
        "Daily history" to "Historial diario",
        "Recent calls" to "Llamadas recientes",
        "Nothing yet. Your days will show here."
            to "Nada todavía. Tus días aparecerán aquí.",
        "OPEN CALLING CENTER" to "ABRIR CENTRO DE LLAMADAS",
        // Ajustes
        "Leads" to "Prospectos",
        "Where leads come from" to "De dónde vienen",
        "Markets and daily counts" to "Ciudades y cantidades",
        "Calling" to "Llamadas",
        "Tracerfy" to "Tracerfy",
        "Your do-not-call list" to "Tu lista de no llamar",
        "Backup" to "Respaldo",
        "Back up to a file" to "Respaldar en un archivo",
        "Restore from a backup" to "Restaurar un respaldo",
        "Data" to "Datos",
        "Import leads from a CSV" to "Importar prospectos (CSV)",
        "Export all leads (CSV)" to "Exportar prospectos (CSV)",
        "Export a mailing list (CSV)" to "Exportar lista de correo (CSV)",
        "Check for updates" to "Buscar actualizaciones",
        "Share Lead Hunter" to "Compartir Lead Hunter",
        "Tools for reps" to "Herramientas para vendedores",
        "Door-knock tracker, commission tracker, phone script"
            to "Control de puertas, comisiones y guion de llamadas",
        "Erase everything" to "Borrar todo",
        "Search hail ZIPs first" to "Buscar primero donde hubo granizo",
        "Check hail reports now" to "Revisar granizo ahora",
        "Language / Idioma" to "Idioma / Language",
        "Morning list" to "Lista de la mañana",
        "Build my list every morning" to "Armar mi lista cada mañana",
        "Commission rate" to "Porcentaje de comisión",
        "Owner lives in the home" to "El dueño vive en la casa",
        "Leave out homeowners already called" to "Omitir a quienes ya llamé",
        "Your Tracerfy key" to "Tu clave de Tracerfy",
        "Save key" to "Guardar clave",
        "Look up phones automatically" to "Buscar teléfonos automáticamente",
        "DAILY SPENDING CAP" to "LÍMITE DIARIO",
        "Missed-call text" to "Mensaje de llamada perdida",
        "Reset the text" to "Restablecer mensaje",
        "Reset to the default script" to "Restablecer guion",
        "These fill in the script." to "Esto se usa en el guion.",
        "Confirmation text" to "Mensaje de confirmación",
        "Spanish script" to "Guion en español"
    )
}
