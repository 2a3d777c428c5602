package pelmelix.android.sdk.API.apiv2.tournaments.gettournaments

class V2Tournament
