/*
 * Translates user-visible Spanish strings into English, Portuguese or Italian at run time, using
 * in-memory tables whose keys are the exact Spanish text. Every lookup reads the language code
 * from AppPrefs, and that code picks one of three tables. Any other code, or any string without an
 * entry, leaves the Spanish text as it is. Single strings go through translate or text.
 * localizeTree walks a view hierarchy and rewrites text, hints and content descriptions in place.
 * The source text must still be the Spanish base when it is translated, because text that has
 * already been translated no longer matches any key.
 */
package com.valrovia.tv.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.valrovia.tv.data.AppPrefs

/**
 * Traducción centralizada de cadenas visibles por código.
 *
 * La clave es la cadena base en español.
 */
object Strings {
    /**
     * English table, selected by the code "en". Each key must match the Spanish text exactly as
     * the UI produces it, because translate looks up the plain String of the value. Case, accents,
     * the single ellipsis character, double spaces and embedded newlines all count. A key with a
     * %s placeholder matches only while it is still a format template, so callers must translate
     * the template first and format it afterwards. For example, "Te quedaste en %s." becomes "You
     * stopped at %s." and then receives the position. A sentence that is already formatted finds
     * no entry and stays Spanish. Every translation must keep the same placeholders as its key.
     */
    private val en = mapOf(
        "Audio preferido" to "Preferred audio",
        "Subtítulos preferidos" to "Preferred subtitles",
        "Automático" to "Automatic",
        "Desactivados" to "Off",
        "Estas preferencias se aplican al abrir un vídeo. Puedes cambiar de pista durante la reproducción." to
            "These preferences apply when you open a video. You can change tracks during playback.",

        "Te quedaste en %s." to "You stopped at %s.",
        "Continuar" to "Resume",
        "Desde el principio" to "Start from the beginning",

        "Inicio" to "Home",
        "Buscar" to "Search",
        "Listas" to "Playlists",
        "Perfil" to "Profile",
        "TV en directo" to "Live TV",
        "Películas" to "Movies",
        "Series" to "Series",
        "Mis listas" to "My playlists",
        "Favoritos" to "Favorites",
        "Ajustes" to "Settings",

        "Guía EPG" to "EPG guide",
        "Programación" to "Program guide",

        "Volver" to "Back",
        "Cancelar" to "Cancel",
        "Guardar" to "Save",
        "Actualizar" to "Refresh",
        "Añadir lista" to "Add playlist",
        "Editar / eliminar listas" to "Edit / delete playlists",
        "Listas y reproducción" to "Playlists and playback",
        "Lista predeterminada" to "Default playlist",
        "La lista predeterminada se utiliza al abrir Directo, Películas o Series. Puedes cambiarla aquí cuando quieras." to
            "The default playlist opens Live TV, Movies or Series. You can change it here at any time.",
        "Conexiones HTTP y HTTPS admitidas según el proveedor. HTTPS protege mejor las credenciales." to
            "HTTP and HTTPS are supported, depending on the provider. HTTPS better protects credentials.",
        "Idioma" to "Language",
        "Idioma · Español" to "Language · English",
        "Español" to "Spanish",
        "Inglés" to "English",
        "VPN del dispositivo" to "Device VPN",
        "OndaVeo no crea un túnel VPN propio. Abre una VPN instalada o los ajustes VPN de Android; se aplicará a todo el dispositivo." to
            "OndaVeo does not create its own VPN tunnel. Open an installed VPN app or Android VPN settings; it applies to the whole device.",
        "Ajustes VPN de Android" to "Android VPN settings",
        "Identificador de instalación" to "Installation ID",
        "Obtener código" to "Get code",
        "Copiar código" to "Copy code",

        "Tu contenido.\nTodas tus pantallas." to "Your content.\nAll your screens.",
        "TV en directo  ·  Películas  ·  Series" to "Live TV  ·  Movies  ·  Series",
        "Tu contenido,\nuna sola experiencia." to "Your content,\none experience.",
        "EXPLORAR" to "EXPLORE",
        "MI CUENTA" to "MY ACCOUNT",
        "CONECTA TU DISPOSITIVO" to "PAIR YOUR DEVICE",
        "Vincula el reproductor a tu cuenta para sincronizar tus listas." to
            "Pair the player with your account to sync your playlists.",
        "Estado de tu dispositivo y licencia" to "Device and licence status",
        "Vincular dispositivo" to "Pair device",
        "Portal web" to "Web portal",
        "Licencia: —" to "Licence: —",
        "Conecta el televisor" to "Connect your TV",
        "Tu entretenimiento" to "Your entertainment",
        "Sin listas" to "No playlists",
        "Añade primero una lista." to "Add a playlist first.",
        "Elegir lista predeterminada" to "Choose default playlist",
        "Sin listas añadidas" to "No playlists added",
        "No se pudo cargar la guía" to "Could not load guide",
        "La lista es demasiado grande" to "Playlist is too large",
        "La lista es demasiado grande para este dispositivo" to "This playlist is too large for this device",
        "Error inesperado" to "Unexpected error",
        "Inténtalo de nuevo en unos segundos." to "Please try again in a few seconds.",
        "Fallo de red" to "Network error",
        "Reintentar" to "Retry",
        "Cerrar" to "Close",
        "No hay una lista con URL EPG. Añade una en Ajustes o en el portal OndaVeo." to
            "No playlist has an EPG URL. Add one in Settings or the OndaVeo portal.",
        "Cargando canales para la guía EPG…" to "Loading channels for the EPG guide…",
        "Buscando una lista con guía EPG…" to "Looking for a playlist with an EPG guide…",
        "Código caducado. Pulsa «Renovar código»." to "Code expired. Select “Renew code”.",
        "Renovar código" to "Renew code",
        "Código temporal" to "Temporary code",
        "Vincula el televisor con tu cuenta verificada; el periodo de prueba, si aún te corresponde, se concede una vez por cuenta." to
            "Pair your TV with your verified account. Any eligible trial is granted once per account.",
        "Vincula este móvil desde el portal web con tu cuenta verificada. El periodo de prueba, si te corresponde, se concede una vez por cuenta." to
            "Pair this phone through the web portal with your verified account. Any eligible trial is granted once per account.",

        "TU ENTRETENIMIENTO" to "YOUR ENTERTAINMENT",
        "⌁  Obtener código" to "⌁  Get code",
        "↻  Actualizar" to "↻  Refresh",
        "↗  Portal web" to "↗  Web portal",
        "♛  MI CUENTA" to "♛  MY ACCOUNT",
        "⌁  Vincular dispositivo" to "⌁  Pair device",

        "Cargando tu biblioteca…" to "Loading your library…",
        "Conectando con OndaVeo…" to "Connecting to OndaVeo…",
        "Generando código…" to "Generating code…",
        "No se pudo configurar la conexión. Revisa tu conexión a Internet." to
            "Could not set up the connection. Check your internet connection.",

        "Categorías" to "Categories",
        "←  Categorías" to "←  Categories",
        "Todas las categorías" to "All categories",
        "Sin categoría" to "No category",
        "★ Favoritos" to "★ Favorites",
        "Buscar categoría" to "Search category",
        "Filtrar categorías" to "Filter categories",
        "Buscar canal o grupo" to "Search channel or group",
        "▦  Pantalla dividida · hasta 4" to "▦  Split screen · up to 4",
        "▦  Pantalla dividida · 4" to "▦  Split screen · 4",
        "OK/toque: reproducir  ·  Mantén o Menú: favorito" to "OK/tap: play  ·  Hold or Menu: favorite",
        "Descargando lista…" to "Downloading playlist…",
        "Ningún canal coincide con la búsqueda" to "No channels match your search",
        "No hay canales en esta categoría" to "No channels in this category",
        "Una lista M3U solo contiene emisiones. Para el catálogo de películas y series, abre una conexión Xtream Codes." to
            "An M3U playlist only contains streams. For the movie and series catalog, open an Xtream Codes connection.",
        "Canal" to "Channel",
        "↻  Actualizar guía" to "↻  Refresh guide",
        "◉  Solo con guía · No" to "◉  Guide only · No",
        "✓  Solo con guía · Sí" to "✓  Guide only · Yes",
        "EN EMISIÓN · Cargando programación…" to "ON AIR · Loading program guide…",
        "Descargando guía EPG…" to "Downloading EPG guide…",
        "Carga cancelada" to "Loading cancelled",
        "Carga de guía cancelada" to "Guide loading cancelled",
        "La lista no tiene URL" to "The playlist has no URL",
        "La dirección de la lista no es válida" to "The playlist address is not valid",
        "La dirección de la lista debe empezar por http:// o https://" to
            "The playlist address must start with http:// or https://",
        "El servidor de la lista redirige demasiadas veces" to "The playlist server redirects too many times",
        "El servidor de la lista redirige a una dirección no válida" to
            "The playlist server redirects to an invalid address",
        "El servidor de la lista redirige de HTTPS a HTTP sin cifrar; se ha bloqueado" to
            "The playlist server redirects from HTTPS to unencrypted HTTP; it has been blocked",
        "Esta lista no tiene URL EPG guardada" to "This playlist has no saved EPG URL",
        "La dirección EPG debe empezar por http:// o https://" to
            "The EPG address must start with http:// or https://",
        "La dirección de la guía EPG no es válida" to "The EPG guide address is not valid",
        "La guía EPG redirige a una dirección sin HTTPS" to "The EPG guide redirects to an address without HTTPS",
        "Error de seguridad TLS con el servidor de la guía EPG" to
            "TLS security error with the EPG guide server",
        "La guía EPG contiene declaraciones DTD/entidades y se ha rechazado" to
            "The EPG guide contains DTD/entity declarations and was rejected",
        "La guía EPG comprimida está dañada" to "The compressed EPG guide is corrupted",
        "La guía EPG no es un XMLTV válido" to "The EPG guide is not valid XMLTV",
        "No se pudo descargar la guía EPG. Revisa la red y la URL EPG" to
            "Could not download the EPG guide. Check the network and the EPG URL",
        "Esta lista no es Xtream" to "This playlist is not Xtream",
        "Faltan servidor, usuario o contraseña de Xtream" to "Xtream server, username or password is missing",
        "La dirección Xtream debe empezar por http:// o https://" to
            "The Xtream address must start with http:// or https://",
        "Servidor Xtream no válido" to "Invalid Xtream server",
        "Protocolo Xtream no compatible" to "Unsupported Xtream protocol",
        "El servidor no responde como una API Xtream. Revisa la dirección del servidor" to
            "The server does not respond like an Xtream API. Check the server address",
        "La cuenta Xtream ha caducado según el proveedor" to "The provider reports that the Xtream account has expired",
        "La cuenta Xtream está desactivada según el proveedor" to "The provider reports that the Xtream account is disabled",
        "La cuenta Xtream no está activa según el proveedor" to "The provider reports that the Xtream account is not active",
        "El proveedor Xtream tarda demasiado en responder" to "The Xtream provider is taking too long to respond",
        "La respuesta del proveedor Xtream no es válida" to "The Xtream provider response is not valid",
        "El proveedor rechazó el usuario o la contraseña de Xtream" to
            "The provider rejected the Xtream username or password",
        "Categoría no válida" to "Invalid category",
        "Serie no válida" to "Invalid series",
        "Canal no válido" to "Invalid channel",
        "Abre la serie para elegir un episodio" to "Open the series to choose an episode",
        "Configura la URL HTTPS de la API en Ajustes" to "Set the HTTPS API URL in Settings",
        "La URL de la API debe usar HTTPS" to "The API URL must use HTTPS",
        "URL de la API" to "API URL",
        "No se pudo conectar con la API. Revisa la red y la URL en Ajustes" to
            "Could not connect to the API. Check the network and the URL in Settings",
        "Respuesta de la API no válida" to "Invalid API response",
        "Respuesta de emparejamiento no válida" to "Invalid pairing response",
        "Error de seguridad TLS con la API" to "TLS security error with the API",

        "⚙  Ajustes" to "⚙  Settings",
        "Lista predeterminada · Cargando…" to "Default playlist · Loading…",
        "★ Lista predeterminada" to "★ Default playlist",
        "➕ Añadir lista" to "➕ Add playlist",
        "✎ Editar / eliminar listas" to "✎ Edit / delete playlists",
        "Consultando listas…" to "Fetching playlists…",
        "Instala la VPN desde la tienda de aplicaciones del dispositivo." to
            "Install the VPN from the device's app store.",
        "Pantalla dividida" to "Split screen",
        "límite de este dispositivo" to "limit of this device",
        "＋  Añadir canal" to "＋  Add channel",
        "＋\nAñadir canal" to "＋\nAdd channel",
        "Añadir canal" to "Add channel",
        "Cambiar canal" to "Change channel",
        "Cargando…" to "Loading…",
        "Recuperando señal…" to "Recovering signal…",
        "♪ Audio" to "♪ Audio",
        "Toca para ver opciones" to "Tap for options",
        "OK: opciones" to "OK: options",
        "canales" to "channels",
        "↻  Reintentar" to "↻  Retry",
        "♪  Escuchar este mosaico" to "♪  Listen to this tile",
        "⇄  Cambiar canal" to "⇄  Change channel",
        "⛶  Ver en pantalla completa" to "⛶  Watch full screen",
        "✕  Quitar mosaico" to "✕  Remove tile",

        "Ese canal ya está en pantalla." to "That channel is already on screen.",
        "No quedan más canales de esta lista para añadir." to
            "There are no more channels in this playlist to add.",
        "Máximo de emisiones alcanzado" to "Maximum number of streams reached",
        "Este canal ya no está disponible en la lista." to "This channel is no longer available in the playlist.",
        "No se pudo iniciar el reproductor de este mosaico." to "Could not start the player for this tile.",
        "La emisión se ha detenido." to "The stream has stopped.",
        "Error de red." to "Network error.",
        "Formato no compatible." to "Unsupported format.",
        "Emisión no encontrada." to "Stream not found.",
        "No hay un decodificador libre para otra emisión. Quita un mosaico y reintenta." to
            "No decoder is free for another stream. Remove a tile and retry.",
        "Códec no compatible con este dispositivo." to "Codec not supported by this device.",
        "La emisión en directo se ha retrasado demasiado." to "The live stream fell too far behind.",
        "Emisión bloqueada (403). El proveedor puede limitar las conexiones simultáneas." to
            "Stream blocked (403). The provider may limit simultaneous connections.",
        "OK: audio y opciones · CH+/CH−: cambiar canal del mosaico con audio · 1–4: elegir mosaico · Menú: opciones · Atrás: salir" to
            "OK: audio and options · CH+/CH−: change the channel of the tile with audio · 1–4: pick tile · Menu: options · Back: exit",
        "Toca un mosaico para oír su audio · Tócalo de nuevo o mantenlo pulsado para ver opciones" to
            "Tap a tile to hear its audio · Tap it again or long-press for options",
    )

    /**
     * Portuguese table, selected by the code "pt". Labels with a leading symbol, padding spaces or
     * a line break are separate keys from their bare forms. So "Actualizar", "↻  Actualizar" and
     * "↻  Actualizar guía" each need their own entry. Any new decorated variant shown in the UI
     * must be added here and in the other two tables, or it appears in Spanish for that language.
     * Some values equal their key, such as "Cancelar" or "Favoritos", and these give the same
     * result as a missing key. The "Idioma · Español" entry maps to a label that names the active
     * language, so with "pt" it reads "Idioma · Português".
     */
    private val portuguese = mapOf(
        "Audio preferido" to "Áudio preferido",
        "Subtítulos preferidos" to "Legendas preferidas",
        "Automático" to "Automático",
        "Desactivados" to "Desativadas",
        "Estas preferencias se aplican al abrir un vídeo. Puedes cambiar de pista durante la reproducción." to
            "As preferências aplicam-se ao abrir um vídeo. Pode mudar de faixa durante a reprodução.",

        "Te quedaste en %s." to "Ficou em %s.",
        "Continuar" to "Continuar",
        "Desde el principio" to "Desde o início",

        "Inicio" to "Início",
        "Buscar" to "Pesquisar",
        "Listas" to "Listas",
        "Perfil" to "Perfil",
        "TV en directo" to "TV em direto",
        "Películas" to "Filmes",
        "Series" to "Séries",
        "Mis listas" to "As minhas listas",
        "Favoritos" to "Favoritos",
        "Ajustes" to "Definições",

        "Guía EPG" to "Guia EPG",
        "Programación" to "Programação",

        "Volver" to "Voltar",
        "Cancelar" to "Cancelar",
        "Guardar" to "Guardar",
        "Actualizar" to "Atualizar",
        "Añadir lista" to "Adicionar lista",
        "Editar / eliminar listas" to "Editar / eliminar listas",
        "Listas y reproducción" to "Listas e reprodução",
        "Lista predeterminada" to "Lista predefinida",
        "La lista predeterminada se utiliza al abrir Directo, Películas o Series. Puedes cambiarla aquí cuando quieras." to
            "A lista predefinida é utilizada ao abrir TV em direto, Filmes ou Séries. Pode alterá-la aqui quando quiser.",
        "Conexiones HTTP y HTTPS admitidas según el proveedor. HTTPS protege mejor las credenciales." to
            "Ligações HTTP e HTTPS suportadas consoante o fornecedor. O HTTPS protege melhor as credenciais.",
        "Idioma" to "Idioma",
        "Idioma · Español" to "Idioma · Português",
        "Español" to "Espanhol",
        "Inglés" to "Inglês",
        "VPN del dispositivo" to "VPN do dispositivo",
        "OndaVeo no crea un túnel VPN propio. Abre una VPN instalada o los ajustes VPN de Android; se aplicará a todo el dispositivo." to
            "O OndaVeo não cria um túnel VPN próprio. Abra uma VPN instalada ou as definições de VPN do Android; será aplicada a todo o dispositivo.",
        "Ajustes VPN de Android" to "Definições de VPN do Android",
        "Identificador de instalación" to "ID de instalação",
        "Obtener código" to "Obter código",
        "Copiar código" to "Copiar código",

        "Tu contenido.\nTodas tus pantallas." to "O seu conteúdo.\nTodos os seus ecrãs.",
        "TV en directo  ·  Películas  ·  Series" to "TV em direto  ·  Filmes  ·  Séries",
        "Tu contenido,\nuna sola experiencia." to "O seu conteúdo,\numa só experiência.",
        "EXPLORAR" to "EXPLORAR",
        "MI CUENTA" to "A MINHA CONTA",
        "CONECTA TU DISPOSITIVO" to "ASSOCIE O SEU DISPOSITIVO",
        "Vincula el reproductor a tu cuenta para sincronizar tus listas." to
            "Associe o leitor à sua conta para sincronizar as suas listas.",
        "Estado de tu dispositivo y licencia" to "Estado do dispositivo e da licença",
        "Vincular dispositivo" to "Associar dispositivo",
        "Portal web" to "Portal web",
        "Licencia: —" to "Licença: —",
        "Conecta el televisor" to "Ligue o televisor",
        "Tu entretenimiento" to "O seu entretenimento",
        "Sin listas" to "Sem listas",
        "Añade primero una lista." to "Adicione primeiro uma lista.",
        "Elegir lista predeterminada" to "Escolher lista predefinida",
        "Sin listas añadidas" to "Nenhuma lista adicionada",
        "No se pudo cargar la guía" to "Não foi possível carregar o guia",
        "La lista es demasiado grande" to "A lista é demasiado grande",
        "La lista es demasiado grande para este dispositivo" to "A lista é demasiado grande para este dispositivo",
        "Error inesperado" to "Erro inesperado",
        "Inténtalo de nuevo en unos segundos." to "Tente novamente dentro de alguns segundos.",
        "Fallo de red" to "Falha de rede",
        "Reintentar" to "Tentar novamente",
        "Cerrar" to "Fechar",
        "No hay una lista con URL EPG. Añade una en Ajustes o en el portal OndaVeo." to
            "Nenhuma lista tem URL EPG. Adicione uma nas Definições ou no portal OndaVeo.",
        "Cargando canales para la guía EPG…" to "A carregar canais para o guia EPG…",
        "Buscando una lista con guía EPG…" to "A procurar uma lista com guia EPG…",
        "Código caducado. Pulsa «Renovar código»." to "Código expirado. Selecione «Renovar código».",
        "Renovar código" to "Renovar código",
        "Código temporal" to "Código temporário",
        "Vincula el televisor con tu cuenta verificada; el periodo de prueba, si aún te corresponde, se concede una vez por cuenta." to
            "Associe o televisor à sua conta verificada. O período experimental, se tiver direito, é concedido uma vez por conta.",
        "Vincula este móvil desde el portal web con tu cuenta verificada. El periodo de prueba, si te corresponde, se concede una vez por cuenta." to
            "Associe este telemóvel através do portal web com a sua conta verificada. O período experimental, se tiver direito, é concedido uma vez por conta.",

        "TU ENTRETENIMIENTO" to "O SEU ENTRETENIMENTO",
        "⌁  Obtener código" to "⌁  Obter código",
        "↻  Actualizar" to "↻  Atualizar",
        "↗  Portal web" to "↗  Portal web",
        "♛  MI CUENTA" to "♛  A MINHA CONTA",
        "⌁  Vincular dispositivo" to "⌁  Associar dispositivo",

        "Cargando tu biblioteca…" to "A carregar a sua biblioteca…",
        "Conectando con OndaVeo…" to "A ligar ao OndaVeo…",
        "Generando código…" to "A gerar código…",
        "No se pudo configurar la conexión. Revisa tu conexión a Internet." to
            "Não foi possível configurar a ligação. Verifique a sua ligação à Internet.",

        "Categorías" to "Categorias",
        "←  Categorías" to "←  Categorias",
        "Todas las categorías" to "Todas as categorias",
        "Sin categoría" to "Sem categoria",
        "★ Favoritos" to "★ Favoritos",
        "Buscar categoría" to "Pesquisar categoria",
        "Filtrar categorías" to "Filtrar categorias",
        "Buscar canal o grupo" to "Pesquisar canal ou grupo",
        "▦  Pantalla dividida · hasta 4" to "▦  Ecrã dividido · até 4",
        "▦  Pantalla dividida · 4" to "▦  Ecrã dividido · 4",
        "OK/toque: reproducir  ·  Mantén o Menú: favorito" to "OK/toque: reproduzir  ·  Manter ou Menu: favorito",
        "Descargando lista…" to "A transferir lista…",
        "Ningún canal coincide con la búsqueda" to "Nenhum canal corresponde à pesquisa",
        "No hay canales en esta categoría" to "Não há canais nesta categoria",
        "Una lista M3U solo contiene emisiones. Para el catálogo de películas y series, abre una conexión Xtream Codes." to
            "Uma lista M3U contém apenas emissões. Para o catálogo de filmes e séries, abra uma ligação Xtream Codes.",
        "Canal" to "Canal",
        "↻  Actualizar guía" to "↻  Atualizar guia",
        "◉  Solo con guía · No" to "◉  Só com guia · Não",
        "✓  Solo con guía · Sí" to "✓  Só com guia · Sim",
        "EN EMISIÓN · Cargando programación…" to "NO AR · A carregar programação…",
        "Descargando guía EPG…" to "A transferir guia EPG…",
        "Carga cancelada" to "Carregamento cancelado",
        "Carga de guía cancelada" to "Carregamento do guia cancelado",
        "La lista no tiene URL" to "A lista não tem URL",
        "La dirección de la lista no es válida" to "O endereço da lista não é válido",
        "La dirección de la lista debe empezar por http:// o https://" to
            "O endereço da lista deve começar por http:// ou https://",
        "El servidor de la lista redirige demasiadas veces" to "O servidor da lista redireciona demasiadas vezes",
        "El servidor de la lista redirige a una dirección no válida" to
            "O servidor da lista redireciona para um endereço inválido",
        "El servidor de la lista redirige de HTTPS a HTTP sin cifrar; se ha bloqueado" to
            "O servidor da lista redireciona de HTTPS para HTTP sem encriptação; foi bloqueado",
        "Esta lista no tiene URL EPG guardada" to "Esta lista não tem URL EPG guardado",
        "La dirección EPG debe empezar por http:// o https://" to
            "O endereço EPG deve começar por http:// ou https://",
        "La dirección de la guía EPG no es válida" to "O endereço do guia EPG não é válido",
        "La guía EPG redirige a una dirección sin HTTPS" to "O guia EPG redireciona para um endereço sem HTTPS",
        "Error de seguridad TLS con el servidor de la guía EPG" to
            "Erro de segurança TLS com o servidor do guia EPG",
        "La guía EPG contiene declaraciones DTD/entidades y se ha rechazado" to
            "O guia EPG contém declarações DTD/entidades e foi rejeitado",
        "La guía EPG comprimida está dañada" to "O guia EPG comprimido está danificado",
        "La guía EPG no es un XMLTV válido" to "O guia EPG não é um XMLTV válido",
        "No se pudo descargar la guía EPG. Revisa la red y la URL EPG" to
            "Não foi possível transferir o guia EPG. Verifique a rede e o URL EPG",
        "Esta lista no es Xtream" to "Esta lista não é Xtream",
        "Faltan servidor, usuario o contraseña de Xtream" to "Falta o servidor, o utilizador ou a palavra-passe Xtream",
        "La dirección Xtream debe empezar por http:// o https://" to
            "O endereço Xtream deve começar por http:// ou https://",
        "Servidor Xtream no válido" to "Servidor Xtream inválido",
        "Protocolo Xtream no compatible" to "Protocolo Xtream não suportado",
        "El servidor no responde como una API Xtream. Revisa la dirección del servidor" to
            "O servidor não responde como uma API Xtream. Verifique o endereço do servidor",
        "La cuenta Xtream ha caducado según el proveedor" to "Segundo o fornecedor, a conta Xtream expirou",
        "La cuenta Xtream está desactivada según el proveedor" to "Segundo o fornecedor, a conta Xtream está desativada",
        "La cuenta Xtream no está activa según el proveedor" to "Segundo o fornecedor, a conta Xtream não está ativa",
        "El proveedor Xtream tarda demasiado en responder" to "O fornecedor Xtream está a demorar demasiado a responder",
        "La respuesta del proveedor Xtream no es válida" to "A resposta do fornecedor Xtream não é válida",
        "El proveedor rechazó el usuario o la contraseña de Xtream" to "O fornecedor rejeitou o utilizador ou a palavra-passe Xtream",
        "Categoría no válida" to "Categoria inválida",
        "Serie no válida" to "Série inválida",
        "Canal no válido" to "Canal inválido",
        "Abre la serie para elegir un episodio" to "Abra a série para escolher um episódio",
        "Configura la URL HTTPS de la API en Ajustes" to "Configure o URL HTTPS da API nas Definições",
        "La URL de la API debe usar HTTPS" to "O URL da API tem de usar HTTPS",
        "URL de la API" to "URL da API",
        "No se pudo conectar con la API. Revisa la red y la URL en Ajustes" to
            "Não foi possível ligar à API. Verifique a rede e o URL nas Definições",
        "Respuesta de la API no válida" to "Resposta da API inválida",
        "Respuesta de emparejamiento no válida" to "Resposta de associação inválida",
        "Error de seguridad TLS con la API" to "Erro de segurança TLS com a API",

        "⚙  Ajustes" to "⚙  Definições",
        "Lista predeterminada · Cargando…" to "Lista predefinida · A carregar…",
        "★ Lista predeterminada" to "★ Lista predefinida",
        "➕ Añadir lista" to "➕ Adicionar lista",
        "✎ Editar / eliminar listas" to "✎ Editar / eliminar listas",
        "Consultando listas…" to "A consultar listas…",
        "Instala la VPN desde la tienda de aplicaciones del dispositivo." to
            "Instale a VPN a partir da loja de aplicações do dispositivo.",
        "Pantalla dividida" to "Ecrã dividido",
        "límite de este dispositivo" to "limite deste dispositivo",
        "＋  Añadir canal" to "＋  Adicionar canal",
        "＋\nAñadir canal" to "＋\nAdicionar canal",
        "Añadir canal" to "Adicionar canal",
        "Cambiar canal" to "Mudar de canal",
        "Cargando…" to "A carregar…",
        "Recuperando señal…" to "A recuperar o sinal…",
        "♪ Audio" to "♪ Áudio",
        "Toca para ver opciones" to "Toque para ver opções",
        "OK: opciones" to "OK: opções",
        "canales" to "canais",
        "↻  Reintentar" to "↻  Tentar novamente",
        "♪  Escuchar este mosaico" to "♪  Ouvir este mosaico",
        "⇄  Cambiar canal" to "⇄  Mudar de canal",
        "⛶  Ver en pantalla completa" to "⛶  Ver em ecrã inteiro",
        "✕  Quitar mosaico" to "✕  Remover mosaico",

        "Ese canal ya está en pantalla." to "Esse canal já está no ecrã.",
        "No quedan más canales de esta lista para añadir." to
            "Não há mais canais desta lista para adicionar.",
        "Máximo de emisiones alcanzado" to "Número máximo de emissões atingido",
        "Este canal ya no está disponible en la lista." to "Este canal já não está disponível na lista.",
        "No se pudo iniciar el reproductor de este mosaico." to "Não foi possível iniciar o leitor deste mosaico.",
        "La emisión se ha detenido." to "A emissão parou.",
        "Error de red." to "Erro de rede.",
        "Formato no compatible." to "Formato não compatível.",
        "Emisión no encontrada." to "Emissão não encontrada.",
        "No hay un decodificador libre para otra emisión. Quita un mosaico y reintenta." to
            "Não há um descodificador livre para outra emissão. Remova um mosaico e tente novamente.",
        "Códec no compatible con este dispositivo." to "Codec não compatível com este dispositivo.",
        "La emisión en directo se ha retrasado demasiado." to "A emissão em direto atrasou-se demasiado.",
        "Emisión bloqueada (403). El proveedor puede limitar las conexiones simultáneas." to
            "Emissão bloqueada (403). O fornecedor pode limitar as ligações simultâneas.",
        "OK: audio y opciones · CH+/CH−: cambiar canal del mosaico con audio · 1–4: elegir mosaico · Menú: opciones · Atrás: salir" to
            "OK: áudio e opções · CH+/CH−: mudar o canal do mosaico com áudio · 1–4: escolher mosaico · Menu: opções · Voltar: sair",
        "Toca un mosaico para oír su audio · Tócalo de nuevo o mantenlo pulsado para ver opciones" to
            "Toque num mosaico para ouvir o áudio · Toque de novo ou mantenha premido para opções",
    )


    /**
     * Italian table, selected by the code "it". mapOf keeps the last pair when a key appears twice
     * and raises no error, so a second entry for an existing key silently replaces the first.
     * Matching is whole-string only, with no prefix, partial or case-insensitive matching. Text
     * built from pieces is translated only if each piece is looked up on its own before joining,
     * which is what standalone entries such as "canales" or "límite de este dispositivo" allow. A
     * key left out of this table while present in another makes just that string fall back to
     * Spanish when Italian is selected.
     */
    private val italian = mapOf(
        "Audio preferido" to "Audio preferito",
        "Subtítulos preferidos" to "Sottotitoli preferiti",
        "Automático" to "Automatico",
        "Desactivados" to "Disattivati",
        "Estas preferencias se aplican al abrir un vídeo. Puedes cambiar de pista durante la reproducción." to
            "Le preferenze si applicano quando apri un video. Puoi cambiare traccia durante la riproduzione.",

        "Te quedaste en %s." to "Ti sei fermato a %s.",
        "Continuar" to "Riprendi",
        "Desde el principio" to "Dall’inizio",

        "Inicio" to "Home",
        "Buscar" to "Cerca",
        "Listas" to "Liste",
        "Perfil" to "Profilo",
        "TV en directo" to "TV in diretta",
        "Películas" to "Film",
        "Series" to "Serie",
        "Mis listas" to "Le mie liste",
        "Favoritos" to "Preferiti",
        "Ajustes" to "Impostazioni",

        "Guía EPG" to "Guida EPG",
        "Programación" to "Palinsesto",

        "Volver" to "Indietro",
        "Cancelar" to "Annulla",
        "Guardar" to "Salva",
        "Actualizar" to "Aggiorna",
        "Añadir lista" to "Aggiungi lista",
        "Editar / eliminar listas" to "Modifica / elimina liste",
        "Listas y reproducción" to "Liste e riproduzione",
        "Lista predeterminada" to "Lista predefinita",
        "La lista predeterminada se utiliza al abrir Directo, Películas o Series. Puedes cambiarla aquí cuando quieras." to
            "La lista predefinita viene usata all'apertura di TV in diretta, Film o Serie. Puoi cambiarla qui in qualsiasi momento.",
        "Conexiones HTTP y HTTPS admitidas según el proveedor. HTTPS protege mejor las credenciales." to
            "Connessioni HTTP e HTTPS supportate in base al provider. HTTPS protegge meglio le credenziali.",
        "Idioma" to "Lingua",
        "Idioma · Español" to "Lingua · Italiano",
        "Español" to "Spagnolo",
        "Inglés" to "Inglese",
        "VPN del dispositivo" to "VPN del dispositivo",
        "OndaVeo no crea un túnel VPN propio. Abre una VPN instalada o los ajustes VPN de Android; se aplicará a todo el dispositivo." to
            "OndaVeo non crea un proprio tunnel VPN. Apri una VPN installata o le impostazioni VPN di Android; verrà applicata all'intero dispositivo.",
        "Ajustes VPN de Android" to "Impostazioni VPN di Android",
        "Identificador de instalación" to "ID installazione",
        "Obtener código" to "Ottieni codice",
        "Copiar código" to "Copia codice",

        "Tu contenido.\nTodas tus pantallas." to "I tuoi contenuti.\nTutti i tuoi schermi.",
        "TV en directo  ·  Películas  ·  Series" to "TV in diretta  ·  Film  ·  Serie",
        "Tu contenido,\nuna sola experiencia." to "I tuoi contenuti,\nun'unica esperienza.",
        "EXPLORAR" to "ESPLORA",
        "MI CUENTA" to "IL MIO ACCOUNT",
        "CONECTA TU DISPOSITIVO" to "COLLEGA IL TUO DISPOSITIVO",
        "Vincula el reproductor a tu cuenta para sincronizar tus listas." to
            "Collega il lettore al tuo account per sincronizzare le tue liste.",
        "Estado de tu dispositivo y licencia" to "Stato del dispositivo e della licenza",
        "Vincular dispositivo" to "Collega dispositivo",
        "Portal web" to "Portale web",
        "Licencia: —" to "Licenza: —",
        "Conecta el televisor" to "Collega il televisore",
        "Tu entretenimiento" to "Il tuo intrattenimento",
        "Sin listas" to "Nessuna lista",
        "Añade primero una lista." to "Aggiungi prima una lista.",
        "Elegir lista predeterminada" to "Scegli lista predefinita",
        "Sin listas añadidas" to "Nessuna lista aggiunta",
        "No se pudo cargar la guía" to "Impossibile caricare la guida",
        "La lista es demasiado grande" to "La lista è troppo grande",
        "La lista es demasiado grande para este dispositivo" to "La lista è troppo grande per questo dispositivo",
        "Error inesperado" to "Errore imprevisto",
        "Inténtalo de nuevo en unos segundos." to "Riprova tra qualche secondo.",
        "Fallo de red" to "Errore di rete",
        "Reintentar" to "Riprova",
        "Cerrar" to "Chiudi",
        "No hay una lista con URL EPG. Añade una en Ajustes o en el portal OndaVeo." to
            "Nessuna lista ha un URL EPG. Aggiungine uno nelle Impostazioni o nel portale OndaVeo.",
        "Cargando canales para la guía EPG…" to "Caricamento dei canali per la guida EPG…",
        "Buscando una lista con guía EPG…" to "Ricerca di una lista con guida EPG…",
        "Código caducado. Pulsa «Renovar código»." to "Codice scaduto. Seleziona «Rinnova codice».",
        "Renovar código" to "Rinnova codice",
        "Código temporal" to "Codice temporaneo",
        "Vincula el televisor con tu cuenta verificada; el periodo de prueba, si aún te corresponde, se concede una vez por cuenta." to
            "Collega il televisore al tuo account verificato. L'eventuale periodo di prova, se ne hai diritto, viene concesso una sola volta per account.",
        "Vincula este móvil desde el portal web con tu cuenta verificada. El periodo de prueba, si te corresponde, se concede una vez por cuenta." to
            "Collega questo telefono tramite il portale web con il tuo account verificato. L'eventuale periodo di prova, se ne hai diritto, viene concesso una sola volta per account.",

        "TU ENTRETENIMIENTO" to "IL TUO INTRATTENIMENTO",
        "⌁  Obtener código" to "⌁  Ottieni codice",
        "↻  Actualizar" to "↻  Aggiorna",
        "↗  Portal web" to "↗  Portale web",
        "♛  MI CUENTA" to "♛  IL MIO ACCOUNT",
        "⌁  Vincular dispositivo" to "⌁  Collega dispositivo",

        "Cargando tu biblioteca…" to "Caricamento della tua libreria…",
        "Conectando con OndaVeo…" to "Connessione a OndaVeo…",
        "Generando código…" to "Generazione del codice…",
        "No se pudo configurar la conexión. Revisa tu conexión a Internet." to
            "Impossibile configurare la connessione. Controlla la connessione a Internet.",

        "Categorías" to "Categorie",
        "←  Categorías" to "←  Categorie",
        "Todas las categorías" to "Tutte le categorie",
        "Sin categoría" to "Senza categoria",
        "★ Favoritos" to "★ Preferiti",
        "Buscar categoría" to "Cerca categoria",
        "Filtrar categorías" to "Filtra categorie",
        "Buscar canal o grupo" to "Cerca canale o gruppo",
        "▦  Pantalla dividida · hasta 4" to "▦  Schermo diviso · fino a 4",
        "▦  Pantalla dividida · 4" to "▦  Schermo diviso · 4",
        "OK/toque: reproducir  ·  Mantén o Menú: favorito" to "OK/tocco: riproduci  ·  Tieni premuto o Menu: preferito",
        "Descargando lista…" to "Download della lista…",
        "Ningún canal coincide con la búsqueda" to "Nessun canale corrisponde alla ricerca",
        "No hay canales en esta categoría" to "Nessun canale in questa categoria",
        "Una lista M3U solo contiene emisiones. Para el catálogo de películas y series, abre una conexión Xtream Codes." to
            "Una lista M3U contiene solo trasmissioni. Per il catalogo di film e serie, apri una connessione Xtream Codes.",
        "Canal" to "Canale",
        "↻  Actualizar guía" to "↻  Aggiorna guida",
        "◉  Solo con guía · No" to "◉  Solo con guida · No",
        "✓  Solo con guía · Sí" to "✓  Solo con guida · Sì",
        "EN EMISIÓN · Cargando programación…" to "IN ONDA · Caricamento del palinsesto…",
        "Descargando guía EPG…" to "Download della guida EPG…",
        "Carga cancelada" to "Caricamento annullato",
        "Carga de guía cancelada" to "Caricamento della guida annullato",
        "La lista no tiene URL" to "La lista non ha un URL",
        "La dirección de la lista no es válida" to "L'indirizzo della lista non è valido",
        "La dirección de la lista debe empezar por http:// o https://" to
            "L'indirizzo della lista deve iniziare con http:// o https://",
        "El servidor de la lista redirige demasiadas veces" to
            "Il server della lista reindirizza troppe volte",
        "El servidor de la lista redirige a una dirección no válida" to
            "Il server della lista reindirizza a un indirizzo non valido",
        "El servidor de la lista redirige de HTTPS a HTTP sin cifrar; se ha bloqueado" to
            "Il server della lista reindirizza da HTTPS a HTTP non cifrato; è stato bloccato",
        "Esta lista no tiene URL EPG guardada" to "Questa lista non ha un URL EPG salvato",
        "La dirección EPG debe empezar por http:// o https://" to
            "L'indirizzo EPG deve iniziare con http:// o https://",
        "La dirección de la guía EPG no es válida" to "L'indirizzo della guida EPG non è valido",
        "La guía EPG redirige a una dirección sin HTTPS" to "La guida EPG reindirizza a un indirizzo senza HTTPS",
        "Error de seguridad TLS con el servidor de la guía EPG" to
            "Errore di sicurezza TLS con il server della guida EPG",
        "La guía EPG contiene declaraciones DTD/entidades y se ha rechazado" to
            "La guida EPG contiene dichiarazioni DTD/entità ed è stata rifiutata",
        "La guía EPG comprimida está dañada" to "La guida EPG compressa è danneggiata",
        "La guía EPG no es un XMLTV válido" to "La guida EPG non è un XMLTV valido",
        "No se pudo descargar la guía EPG. Revisa la red y la URL EPG" to
            "Impossibile scaricare la guida EPG. Controlla la rete e l'URL EPG",
        "Esta lista no es Xtream" to "Questa lista non è Xtream",
        "Faltan servidor, usuario o contraseña de Xtream" to "Mancano server, nome utente o password Xtream",
        "La dirección Xtream debe empezar por http:// o https://" to
            "L'indirizzo Xtream deve iniziare con http:// o https://",
        "Servidor Xtream no válido" to "Server Xtream non valido",
        "Protocolo Xtream no compatible" to "Protocollo Xtream non supportato",
        "El servidor no responde como una API Xtream. Revisa la dirección del servidor" to
            "Il server non risponde come un'API Xtream. Controlla l'indirizzo del server",
        "La cuenta Xtream ha caducado según el proveedor" to "Secondo il provider, l'account Xtream è scaduto",
        "La cuenta Xtream está desactivada según el proveedor" to "Secondo il provider, l'account Xtream è disattivato",
        "La cuenta Xtream no está activa según el proveedor" to "Secondo il provider, l'account Xtream non è attivo",
        "El proveedor Xtream tarda demasiado en responder" to "Il provider Xtream impiega troppo tempo a rispondere",
        "La respuesta del proveedor Xtream no es válida" to "La risposta del provider Xtream non è valida",
        "El proveedor rechazó el usuario o la contraseña de Xtream" to
            "Il provider ha rifiutato il nome utente o la password Xtream",
        "Categoría no válida" to "Categoria non valida",
        "Serie no válida" to "Serie non valida",
        "Canal no válido" to "Canale non valido",
        "Abre la serie para elegir un episodio" to "Apri la serie per scegliere un episodio",
        "Configura la URL HTTPS de la API en Ajustes" to "Imposta l'URL HTTPS dell'API nelle Impostazioni",
        "La URL de la API debe usar HTTPS" to "L'URL dell'API deve usare HTTPS",
        "URL de la API" to "URL dell'API",
        "No se pudo conectar con la API. Revisa la red y la URL en Ajustes" to
            "Impossibile connettersi all'API. Controlla la rete e l'URL nelle Impostazioni",
        "Respuesta de la API no válida" to "Risposta dell'API non valida",
        "Respuesta de emparejamiento no válida" to "Risposta di abbinamento non valida",
        "Error de seguridad TLS con la API" to "Errore di sicurezza TLS con l'API",

        "⚙  Ajustes" to "⚙  Impostazioni",
        "Lista predeterminada · Cargando…" to "Lista predefinita · Caricamento…",
        "★ Lista predeterminada" to "★ Lista predefinita",
        "➕ Añadir lista" to "➕ Aggiungi lista",
        "✎ Editar / eliminar listas" to "✎ Modifica / elimina liste",
        "Consultando listas…" to "Recupero delle liste…",
        "Instala la VPN desde la tienda de aplicaciones del dispositivo." to
            "Installa la VPN dallo store di applicazioni del dispositivo.",
        "Pantalla dividida" to "Schermo diviso",
        "límite de este dispositivo" to "limite di questo dispositivo",
        "＋  Añadir canal" to "＋  Aggiungi canale",
        "＋\nAñadir canal" to "＋\nAggiungi canale",
        "Añadir canal" to "Aggiungi canale",
        "Cambiar canal" to "Cambia canale",
        "Cargando…" to "Caricamento…",
        "Recuperando señal…" to "Recupero del segnale…",
        "♪ Audio" to "♪ Audio",
        "Toca para ver opciones" to "Tocca per le opzioni",
        "OK: opciones" to "OK: opzioni",
        "canales" to "canali",
        "↻  Reintentar" to "↻  Riprova",
        "♪  Escuchar este mosaico" to "♪  Ascolta questo riquadro",
        "⇄  Cambiar canal" to "⇄  Cambia canale",
        "⛶  Ver en pantalla completa" to "⛶  Guarda a schermo intero",
        "✕  Quitar mosaico" to "✕  Rimuovi riquadro",

        "Ese canal ya está en pantalla." to "Quel canale è già sullo schermo.",
        "No quedan más canales de esta lista para añadir." to
            "Non ci sono altri canali di questa lista da aggiungere.",
        "Máximo de emisiones alcanzado" to "Numero massimo di trasmissioni raggiunto",
        "Este canal ya no está disponible en la lista." to
            "Questo canale non è più disponibile nella lista.",
        "No se pudo iniciar el reproductor de este mosaico." to
            "Impossibile avviare il lettore di questo riquadro.",
        "La emisión se ha detenido." to "La trasmissione si è interrotta.",
        "Error de red." to "Errore di rete.",
        "Formato no compatible." to "Formato non supportato.",
        "Emisión no encontrada." to "Trasmissione non trovata.",
        "No hay un decodificador libre para otra emisión. Quita un mosaico y reintenta." to
            "Nessun decoder libero per un'altra trasmissione. Rimuovi un riquadro e riprova.",
        "Códec no compatible con este dispositivo." to "Codec non supportato da questo dispositivo.",
        "La emisión en directo se ha retrasado demasiado." to
            "La diretta è rimasta troppo indietro.",
        "Emisión bloqueada (403). El proveedor puede limitar las conexiones simultáneas." to
            "Trasmissione bloccata (403). Il fornitore può limitare le connessioni simultanee.",
        "OK: audio y opciones · CH+/CH−: cambiar canal del mosaico con audio · 1–4: elegir mosaico · Menú: opciones · Atrás: salir" to
            "OK: audio e opzioni · CH+/CH−: cambia il canale del riquadro con audio · 1–4: scegli riquadro · Menu: opzioni · Indietro: esci",
        "Toca un mosaico para oír su audio · Tócalo de nuevo o mantenlo pulsado para ver opciones" to
            "Tocca un riquadro per sentirne l'audio · Toccalo di nuovo o tienilo premuto per le opzioni",
    )

    /**
     * Maps the stored language code to its table. Only the exact codes "en", "pt" and "it" are
     * recognised. Any other value finds no table, including a Spanish code, a code with a region
     * suffix such as "pt-BR" or an upper-case variant. In that case translate returns its input,
     * which is the Spanish base text. To add a language, build a table with the same Spanish keys
     * and register its code here. Keys missing from the new table fall back to Spanish one string
     * at a time, not as a whole.
     */
    private val dictionaries = mapOf("en" to en, "pt" to portuguese, "it" to italian)

    /**
     * Returns the translation of value for the current language, or value itself when no
     * translation applies. It takes a CharSequence so that TextView text, hints and content
     * descriptions can be passed straight in. It builds a new AppPrefs and reads the language on
     * every call. A preference change therefore affects the next lookup with no cache to clear,
     * and localizeTree does one such read per property it visits. The result is either a String
     * from a table or the very object that was passed in.
     */
    fun translate(context: Context, value: CharSequence?): CharSequence? {
        // Null passes straight through. This lets nullable view properties such as hint and
        // contentDescription be read, passed in and written back without separate checks.
        if (value == null) return null
        // Picks the table for the stored code. If none matches, it returns the input early and
        // skips the string conversion. For example, with "it" the Italian table is used, while
        // with "es" the map lookup gives null and the Spanish text is returned as it came.
        val dict = dictionaries[AppPrefs(context).language] ?: return value
        // toString flattens the value, so a styled Spanned whose plain text matches a key comes
        // back as an unstyled String and loses its spans. When nothing matches, the original
        // object is returned with its spans intact. For example, with "en", "Cargando…" written
        // with the ellipsis character gives "Loading…". "Cargando..." written with three periods
        // finds no key and stays Spanish.
        return dict[value.toString()] ?: value
    }

    /**
     * String convenience for code that builds messages or titles. translate never returns null for
     * a non-null input, so this gives either the translated String or the original one. Apply it
     * to format templates before formatting them. For example, text(context, "Te quedaste en %s.")
     * with "pt" gives "Ficou em %s.", which is then ready to receive the position.
     */
    fun text(context: Context, value: String): String = translate(context, value)?.toString() ?: value

    /**
     * Rewrites a view and all its descendants in place, depth first, each parent before its
     * children. Like any view change it must run on the main thread. It should run on views whose
     * text is still the Spanish base. After one pass the text holds the target language and no
     * longer matches the keys. Calling it again after a language change therefore leaves those
     * labels as they were instead of switching them. Text that code sets later does not pass
     * through this walk and needs translate or text.
     */
    fun localizeTree(context: Context, view: View) {
        // Buttons, check boxes and other TextView subclasses also take this branch, because the
        // check is on type and not on exact class. Views outside this branch, such as image views
        // or plain layouts, get no translation of any property.
        if (view is TextView) {
            // Reassigns the text even when nothing matched, passing the same object back. On an
            // EditText this also replaces typed content that happens to equal a Spanish key.
            // Listeners already attached to the view are told the text changed.
            view.text = translate(context, view.text)
            // EditText is a TextView subclass, so it is tested inside the TextView branch. Only
            // editable fields get their hint translated, and a hint set on a plain TextView stays
            // in Spanish.
            if (view is EditText) {
                // A null hint goes through translate as null and is written back as null, so
                // fields without a hint are left unaffected.
                view.hint = translate(context, view.hint)
            }
            // The content description is translated only for TextViews. Accessibility labels on
            // image buttons, layouts and other non-text views keep their Spanish text. A null
            // description stays null.
            view.contentDescription = translate(context, view.contentDescription)
        }
        // Recurses into every child by index; nothing in this walk adds or removes children, so
        // indices stay valid while it runs. Recursion depth equals the nesting depth of the
        // layout. Only children present at call time are reached. Views added afterwards, such as
        // list rows that an adapter creates later, must be localized separately when they are
        // built.
        if (view is ViewGroup) for (i in 0 until view.childCount) localizeTree(context, view.getChildAt(i))
    }
}
