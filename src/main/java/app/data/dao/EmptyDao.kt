package app.data.dao

// Takes the DAO but keeps no state
class EmptyDao(dao: AppDao)
